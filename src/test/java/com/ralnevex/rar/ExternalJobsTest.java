/*
 * Plays the parts of other apps and of the system around MainActivity. start delivers an intent as
 * another app would: VIEW of a file or content URI, SEND or SEND_MULTIPLE of streams, or MAIN.
 * runAll and Host.runNext let the activities main starts run to their end, while Host.startNext
 * and Host.finished bring up dialogs and pass their results back. Content URIs come from the app's
 * FileProvider authority, and tap returns the intent the app hands out for a tapped row. The last
 * two tests check that folders named with OpenExternalFile.TEMP_PREFIX are removed once thirty
 * minutes old, both on resume and by the CleanTemp worker.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Other apps hand the app archives and files, it hands files to other apps, and cleans up. */
@RunWith(RobolectricTestRunner.class)
public class ExternalJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each entry holds the 5 bytes of "hello", which is why the rows show "5 B".
   */
  private File zip(String name, String entry) throws Exception {
    File f = new File(tmp.getRoot(), name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write("hello".getBytes());
    }
    return f;
  }

  /** MainActivity started by another app with this intent. */
  private static ActivityController<MainActivity> start(Intent intent) {
    Host.prepare();
    // Setting the class makes the intent explicit, as the system would resolve it, while keeping
    // the action, data and extras the test put in.
    intent.setClass(App.ctx(), MainActivity.class);
    // setup takes the activity through create, start and resume.
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    Host.idleUntil(() -> true);
    return app;
  }

  /** Runs the activities main starts that finish by themselves (copy, archive reading). */
  private static MainActivity runAll(MainActivity main) {
    // peek leaves the entry in place, so the loop ends only when Host.runNext takes each started
    // activity off the list.
    while (shadowOf(main).peekNextStartedActivityForResult() != null)
      Host.runNext(main);
    return main;
  }

  private static Uri provided(File f) {
    // getUriForFile throws IllegalArgumentException when f lies outside the paths configured for
    // this authority.
    return FileProvider.getUriForFile(App.ctx(), "com.ralnevex.rar.provider", f);
  }

  /** Taps a row of the main list and returns the intent the app hands to another app. */
  private static Intent tap(MainActivity main, int row) {
    ((ListView) main.findViewById(R.id.mainlist_list)).performItemClick(null, row, row);
    // A component set means the app first started one of its own activities, here the extraction
    // of the entry. For a plain file, the handed-out intent comes first and has no component.
    if (shadowOf(main).peekNextStartedActivityForResult().intent.getComponent() != null)
      Host.runNext(main); // extracts the file first
    // get, unlike peek, takes the intent off the list.
    return shadowOf(main).getNextStartedActivityForResult().intent;
  }

  @Test
  public void viewedArchiveOpensInTheListAndBackClosesTheApp() throws Exception {
    // Launched on an archive, the main list shows its entries, and Back then finishes the app.
    MainActivity main = Start.launch(zip("a.zip", "x.txt").getPath());
    assertTrue(Start.rows(main).get(1), Start.rows(main).get(1).startsWith("x.txt  5 B"));
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }

  @Test
  public void viewedStreamIsCopiedOpenedAndItsCopyRemovedOnClose() throws Exception {
    // The content URI is first copied to a temp folder, and runAll runs the copy and the reading.
    MainActivity main = runAll(start(new Intent(Intent.ACTION_VIEW, provided(zip("b.zip", "y.txt")))).get());
    assertTrue(Start.rows(main).get(1), Start.rows(main).get(1).startsWith("y.txt  5 B"));
    // The copy keeps the name b.zip inside a folder named with TEMP_PREFIX. That folder is gone
    // once Back has finished the app.
    File copy = new File(main.listViewer.lastArcName);
    assertEquals("b.zip", copy.getName());
    assertTrue(copy.getParentFile().getName().startsWith(OpenExternalFile.TEMP_PREFIX));
    main.onBackPressed();
    assertTrue(main.isFinishing());
    assertFalse(copy.getParentFile().exists());
  }

  @Test
  public void viewedFileThatIsNoArchiveGetsTheMessage() throws Exception {
    File f = tmp.newFile("n.txt");
    Files.write(f.toPath(), "not an archive".getBytes());
    MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).get();
    // Runs the reading, which ends in the message box below.
    Host.runNext(main);
    Activity box = Host.startNext(main);
    assertEquals(String.format(App.ctx().getString(R.string.error_not_archive), f.getPath()),
        Start.text(box.getWindow().getDecorView(), R.id.messagebox_info));
  }

  @Test
  public void sharedFileIsArchivedAndTheAppCloses() throws Exception {
    File f = tmp.newFile("s.txt");
    Files.write(f.toPath(), "hello".getBytes());
    MainActivity main = start(new Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))).get();
    // The options dialog comes first. Choosing ZIP and OK makes s.zip beside s.txt in the temp
    // root.
    Activity options = Host.startNext(main);
    options.findViewById(R.id.getarc_format_zip).performClick();
    options.findViewById(R.id.btnok).performClick();
    Host.finished(main, options);
    runAll(main);
    try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "s.zip"))) {
      assertEquals("s.txt", zip.entries().nextElement().getName());
    }
    assertTrue(main.isFinishing());
  }

  @Test
  public void sharedStreamsOpenTheOptionsAndCancelClosesTheApp() throws Exception {
    // Two empty files go through the provider. Copying them leads to options listing both names,
    // and Cancel ends the app.
    ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
        provided(tmp.newFile("c.txt")), provided(tmp.newFile("d.txt"))));
    MainActivity main = start(new Intent(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).get();
    Host.runNext(main); // copies the streams
    Activity options = Host.startNext(main);
    assertEquals(2, options.getIntent().getStringArrayExtra("selnames").length);
    options.findViewById(R.id.btncancel).performClick();
    Host.finished(main, options);
    assertTrue(main.isFinishing());
  }

  @Test
  public void shareWithoutReadableFilesGetsTheMessageAndCloses() throws Exception {
    // Two cases: a share with no stream at all, and one whose URI points to a file never created.
    // Only the second has a copy to run before the message box, and both end with
    // no_files_selected and the app finishing after OK.
    Intent[] shares = {new Intent(Intent.ACTION_SEND), new Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, provided(new File(tmp.getRoot(), "gone.txt")))};
    for (Intent share : shares) {
      MainActivity main = start(share).get();
      if (share.hasExtra(Intent.EXTRA_STREAM))
        Host.runNext(main);
      Activity box = Host.startNext(main);
      assertEquals(App.ctx().getString(R.string.no_files_selected),
          Start.text(box.getWindow().getDecorView(), R.id.messagebox_info));
      box.findViewById(R.id.btnok).performClick();
      Host.finished(main, box);
      assertTrue(main.isFinishing());
    }
  }

  @Test
  public void tappedFilesOpenInOtherAppsThroughTheFileProvider() throws Exception {
    MainActivity main = Start.launch(zip("a.zip", "x.txt").getPath());
    Intent open = tap(main, 1);
    // fileToOpen is the extracted copy inside a TEMP_PREFIX folder. It is handed out as a provider
    // URI with a read grant and type text/plain for x.txt.
    File extracted = new File(main.openExternal.fileToOpen);
    assertTrue(extracted.getParentFile().getName().startsWith(OpenExternalFile.TEMP_PREFIX));
    assertEquals(provided(extracted), open.getData());
    assertEquals("text/plain", open.getType());
    assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("hello", new String(Files.readAllBytes(extracted.toPath())));

    File dir = tmp.newFolder("d");
    File plain = new File(dir, "b.txt");
    Files.write(plain.toPath(), "plain".getBytes());
    // A file in a plain folder is handed out directly through the same provider, with no
    // extraction.
    open = tap(Start.launch(dir.getPath()), 1);
    assertEquals(provided(plain), open.getData());
    assertEquals("text/plain", open.getType());
  }

  @Test
  public void resumeRemovesTempFilesThirtyMinutesOldAndRescansAfterAMinute() throws Exception {
    ReflectionHelpers.setStaticField(CleanTemp.class, "lastOldDelete", 0L); // a fresh process
    ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_MAIN));
    // getNewTempDir gives a name holding the current time and does not create it, as the mkdir
    // asserts show. For example, old is named at minute 0 and newer at minute 1. At the resume at
    // minute 30, old is 30 minutes old and removed, newer is 29 and kept, and other lacks
    // TEMP_PREFIX and is kept.
    File old = new File(OpenExternalFile.getNewTempDir(app.get()));
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    File newer = new File(OpenExternalFile.getNewTempDir(app.get()));
    File other = new File(old.getParentFile(), "other_0");
    File noTime = new File(old.getParentFile(), OpenExternalFile.TEMP_PREFIX + "x");
    for (File f : new File[] {old, newer, other})
      assertTrue(f.mkdir());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
    app.pause().resume();
    assertFalse(old.exists());
    assertTrue(newer.exists());
    assertTrue(other.exists());

    assertTrue(noTime.mkdir()); // no time in its name: counts as old
    app.pause().resume();
    assertTrue(noTime.exists()); // scanned less than a minute ago
    // The scan at minute 30 holds off the second resume at minute 30. At minute 31 a scan runs
    // again and removes noTime.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    app.pause().resume();
    assertFalse(noTime.exists());
  }

  @Test
  public void workerTheAppEnqueuesRemovesTempFilesThirtyMinutesLater() throws Exception {
    // The system starts this provider with the app; it initializes WorkManager.
    Robolectric.setupContentProvider(InitializationProvider.class, "com.ralnevex.rar.androidx-startup");
    try {
      MainActivity main = Start.launch(zip("a.zip", "x.txt").getPath());
      tap(main, 1); // extracts to a temp folder and enqueues the worker
      File temp = new File(main.openExternal.fileToOpen).getParentFile();
      // get() waits for WorkManager's answer, and the test expects one unique work named
      // "CleanTemp".
      WorkInfo work = WorkManager.getInstance(App.ctx()).getWorkInfosForUniqueWork("CleanTemp").get().get(0);
      assertEquals(WorkInfo.State.ENQUEUED, work.getState());
      // WorkManager builds the worker from the class named in its request.
      WorkerFactory factory = WorkerFactory.getDefaultWorkerFactory();
      // The first tag is taken as the worker's class name, and the instanceof check below confirms
      // it is CleanTemp. Runnable::run runs the worker's tasks on the test thread.
      ListenableWorker worker = factory.createWorkerWithDefaultFallback(App.ctx(),
          work.getTags().iterator().next(), new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
              new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, factory, null, null));
      assertTrue(worker instanceof CleanTemp);
      // 29 minutes after the extraction, the temp folder is kept and the worker reports success.
      // One more minute makes it 30, and the folder is removed.
      ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
      assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
      assertTrue(temp.exists());
      ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
      worker.startWork().get();
      assertFalse(temp.exists());
    } finally {
      // WorkManager is a process-wide singleton: leave none behind for later tests.
      WorkManagerImpl.setDelegate(null);
      ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }
  }
}
