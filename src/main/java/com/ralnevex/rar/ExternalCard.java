/*
 * Finds the app's per-volume external files folders and derives each volume's root, caching the
 * list for five seconds in static fields shared by all callers. getDirList builds the ExDirItem
 * list, and the path lookups, the second-volume (external card) path and the writability checks
 * all read it. Writability depends on the API level: from 21 every path counts as writable,
 * otherwise only paths on no listed volume, on the first volume or inside the card's app folder.
 * The activity explains this to the user and can hand back the card's app folder as "foldername".
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class ExternalCard extends AppCompatActivity {

  /**
   * One mounted volume accepted by getDirList, holding its app files folder and the root derived
   * from it.
   */
  public static class ExDirItem
  {
    String fileDir;  // Ex: /mnt/sdcard/Android/data/com.ralnevex.rar/files

    String rootDir;  // Ex: /mnt/sdcard

    /**
     * Set from the position in the platform's array, so it is true only for entry 0 there, whether
     * or not other entries are skipped.
     */
    boolean intCard;

    /**
     * True when, on API 24 and later, the volume's description contains "USB" in any letter case;
     * before API 24 it stays false.
     */
    boolean usb;
  }

  private static long lastListTime = 0;                    // For caching list of folders.

  /**
   * Null until the first getDirList call, then replaced by a fresh list on each rebuild, so a
   * caller holding an older list keeps its old contents.
   */
  private static ArrayList<ExDirItem> exDirList = null;

  /**
   * Scans in list order and returns the first item whose rootDir is a prefix of path, or null when
   * none matches; path must not be null.
   */
  public static ExDirItem getDirItem(String path) {

    ArrayList<ExDirItem> folders = getDirList();

    for (ExDirItem item : folders)
      if (path.startsWith(item.rootDir))
        return item;

    return null;
  }

  public static ArrayList<ExDirItem> getDirList() {

    long t = System.currentTimeMillis();

    if (exDirList != null)
      if (t - lastListTime < 5000)  // If folders were previously listed and not more than 5s ago,
        return exDirList;           // get and return cached list of folders.

    // The time is stamped before the rebuild, so an empty list returned by the early exits below
    // is also served from the cache for the next 5 s.
    lastListTime = t;

    exDirList = new ArrayList<>();

    // Below API 19 nothing is added and the empty list is returned.
    if (Build.VERSION.SDK_INT >= 19)
    {
      File[] extFileDirs = null;

      try // getExternalFilesDirs can throw NullPointerException.
      {
        extFileDirs = App.ctx().getExternalFilesDirs(null);
      }
      catch(NullPointerException e)
      {
        return exDirList;
      }

      if (extFileDirs == null)
        return exDirList;

      for (int i=0; i < extFileDirs.length; i++)
      {
        File dir = extFileDirs[i];     // External storage for this volume.

        if (dir == null)
          continue;

        String state;

        if (Build.VERSION.SDK_INT >= 21)
          state = Environment.getExternalStorageState(dir);
        else
          state = Environment.getStorageState(dir);

        // Any other state, such as unmounted, drops the volume from the list.
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals("shared"))
        {
          ExDirItem item = new ExDirItem();

          String fileDir = dir.getAbsolutePath();

          item.fileDir = fileDir;    // /storage/0F17-1E15/Android/data/com.ralnevex.rar/files

          item.usb = false;

          if (Build.VERSION.SDK_INT >= 24)
          {
            Context ctx = App.ctx();
            StorageManager sm = ctx.getSystemService(StorageManager.class);
            StorageVolume sv = sm.getStorageVolume(new File(item.fileDir));
            String userDescr = sv.getDescription(ctx).toUpperCase();
            item.usb = userDescr.contains("USB");
          }

          item.intCard = (i == 0);

          // Root folder is the part of the path before "/Android/".
          int root_len = fileDir.indexOf("/Android/");

          // Paths without "/Android/" are dropped. Example: for
          // "/storage/0F17-1E15/Android/data/com.ralnevex.rar/files", indexOf gives 18 and rootDir
          // becomes "/storage/0F17-1E15".
          if (root_len != -1)
          {
            item.rootDir = fileDir.substring(0, root_len);
            exDirList.add(item);
          }
        }
      }
    }

    return exDirList;
  }

  public static String getExtCardPath(boolean dot_android) {

    ArrayList<ExDirItem> folders = getDirList();

    if (folders.size() < 2) // No second (external) storage.
      return null;

    ExDirItem item = folders.get(1); // Index 0 is for internal storage, index 1 is for external.

    // With dot_android true the card's app files folder is returned, otherwise its root.
    return dot_android ? item.fileDir : item.rootDir;
  }

  public static String getFileDirByPath(String path) {

    ExDirItem item = getDirItem(path);

    return item == null ? null : item.fileDir;
  }

  public static String getRootDirByPath(String path) {

    ExDirItem item = getDirItem(path);

    return item == null ? null : item.rootDir;
  }

  public static void homeUsedInfo(Activity act)
  {
    Toast t = Toast.makeText(act, R.string.extcard_home_used, Toast.LENGTH_LONG);

    t.setGravity(Gravity.CENTER, 0, 0);

    t.show();
  }

  public static boolean isCardHomeFolder(String path)
  {
    // True only when path starts with the card's app files folder, and false when there is no
    // second volume.
    String card_path = getExtCardPath(true);

    return (card_path != null && path.startsWith(card_path));
  }

  public static boolean isEntireCardWritable() {

    // Writability of the whole card is decided by API level alone: 21 or later.
    return (Build.VERSION.SDK_INT >= 21);
  }

  public static boolean isPathWritable(String path) {

    return isEntireCardWritable() || isPathWritableBeforeElevation(path);
  }

  /**
   * Always false when ExFile.isScoped() is true. Otherwise it is true for paths on no listed
   * volume, on the first volume, or under the card's app files folder.
   */
  public static boolean isPathWritableBeforeElevation(String path) {

    if (ExFile.isScoped())
      return false;

    ExDirItem item = getDirItem(path);

    return (item == null || item != null && item.intCard || isCardHomeFolder(path));
  }

  /**
   * When the path is not writable, opens this activity with request code 29 for the caller's
   * onActivityResult and returns false at once, before the user responds.
   */
  public static boolean isPathWritableInfo(Activity act, String path) {

    if (isPathWritable(path))
      return true;

    Intent it = new Intent(act, ExternalCard.class);

    act.startActivityForResult(it, 29);

    return false;
  }

  public void btnhelp_clicked(View v) {

    Intent it = new Intent(this, Help.class);

    it.putExtra("helptopic", "external_sdcard.html");

    startActivity(it);
  }

  public void btnhomefolder_clicked(View v) {

    Intent it = new Intent();

    it.putExtra("foldername", getExtCardPath(true));

    setResult(RESULT_OK, it);

    finish();
  }

  public void btnok_clicked(View v) {

    Intent it = new Intent();

    setResult(RESULT_OK, it);

    finish();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The theme is set before super.onCreate so that it applies when the views are created.
    SystemF.setTheme(this, 3);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_external_card);

    String path = getExtCardPath(true);

    // Without a second volume the activity closes at once without setting a result.
    if (path == null)
    {
      finish();
      return;
    }

    String home_loc = StrF.st(R.string.extcard_ro_info1);

    // The card's app folder goes into the first string's format slot as an indented bold HTML
    // paragraph, and the assembled HTML is rendered through MixF.fromHtml.
    home_loc = String.format(home_loc, "<p>&emsp;<b>"+path+"</b></p>");

    String str = home_loc + " " + StrF.st(R.string.extcard_ro_info3);

    str = str + "<br><br>" + StrF.st(R.string.extcard_ro_info4) + " " + StrF.st(R.string.extcard_ro_info5);

    TextView tv = findViewById(R.id.extcard_info);

    tv.setText(MixF.fromHtml(str));
  }
}
