package com.ralnevex.rar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * The part of a device that Robolectric leaves to its caller: mounted storage, the all-files
 * access a user grants in the system settings, and the activity manager that runs the activities
 * an activity starts and hands their results back.
 */
final class Host {
  /**
   * Static helpers only.
   */
  private Host() {}

  /**
   * finish() hands the result to the system, which copies it there and then (GetPassword wipes its
   * password array right after finish()). Registered in robolectric.properties.
   */
  @Implements(Activity.class)
  public static class ResultParcel extends ShadowActivity {
    /**
     * The result is replaced by a copy read back from a parcel. Changes made to the original
     * intent after finish() never reach the parent.
     */
    @Implementation @Override protected void finish() {
      if (getResultIntent() != null) {
        Parcel parcel = Parcel.obtain();
        getResultIntent().writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read back.
        parcel.setDataPosition(0);
        setResult(getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
      }
      super.finish();
    }
  }

  /** Mounts the app's storage volume and grants storage access, as on a device. */
  static void prepare() {
    App app = App.ctx();
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Environment's list of the user's volumes, which isExternalStorageManager reads.
    ShadowEnvironment.addExternalDir("sdcard");
    File files = app.getExternalFilesDir(null);
    // The storage root is the path up to "/Android/". For example,
    // ".../sdcard/Android/data/p/files" gives ".../sdcard". If the path has no "/Android/",
    // substring throws.
    File root = new File(files.getPath().substring(0, files.getPath().indexOf("/Android/")));
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The state is set globally and for the files folder, because Environment can be asked for
    // either one.
    ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
    shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
        new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(),
            Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    // Maps the app's uid to its package name, so lookups by the calling uid find this app.
    shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
  }

  /** Runs the main looper and lets worker threads post to it until the condition holds. */
  static void idleUntil(java.util.function.BooleanSupplier done) {
    // Robolectric's clock stands still in this package, so the wait is counted in rounds.
    for (int round = 0; round < 4000; round++) {
      // Posted work runs before each check. A condition that already holds returns after one idle,
      // with no sleep.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean())
        return;
      try {
        // The sleep gives worker threads time to post to the main looper.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    throw new AssertionError("timed out");
  }

  /** Starts the next activity that parent started and brings it to the screen. */
  static Activity startNext(Activity parent) {
    // Peek leaves the entry in the queue, so finished() can take it later.
    ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
    if (started == null)
      throw new AssertionError("no activity started");
    Intent intent = started.intent;
    try {
      // The intent must name a component. An implicit intent fails here.
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
          .asSubclass(Activity.class);
      // setup() takes the activity through create, start and resume, as if it were on screen.
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs the next started activity until it finishes by itself and hands its result to parent.
   * Returns the finished activity.
   */
  static Activity runNext(Activity parent) {
    Activity child = startNext(parent);
    idleUntil(child::isFinishing);
    finished(parent, child);
    return child;
  }

  /** Hands the result of a finished child to parent, as the activity manager does. */
  static void finished(Activity parent, Activity child) {
    // This removes the entry that startNext peeked. Children must be finished in the order their
    // parent started them.
    ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
    // A negative request code means the child was started without asking for a result, so nothing
    // is delivered.
    if (started.requestCode >= 0)
      shadowOf(parent).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(),
          shadowOf(child).getResultIntent());
    // Runs the work the parent posts while handling the result, before the caller checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
