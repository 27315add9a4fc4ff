package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: mvn -B -q test -Dtest=Start [-Dstart=folder-or-archive]
 * [-Dpng=file]. Prints the title, the status line and the rows of the main list, and saves a
 * picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * Starts MainActivity as the launcher does; a folder becomes the start folder as the Settings
   * screen sets it, an archive is handed in with ACTION_VIEW as a file manager does.
   */
  static MainActivity launch(String path) {
    // Host.prepare() runs before anything reads SystemF's preferences or App.ctx().
    Host.prepare();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // Only an existing regular file counts as an archive; any other path, even one that does not
    // exist, is stored as the start folder.
    if (path != null && new File(path).isFile())
      intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
    else if (path != null)
      SystemF.getSharedPref().edit().putString("prefs_start_folder", path).apply();
    // Set after the branch so that both the launcher and the view intent name MainActivity
    // explicitly.
    intent.setClass(App.ctx(), MainActivity.class);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    Host.idleUntil(() -> true);
    // Reading an archive runs in BackgroundCommand, which the host starts.
    while (org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult() != null)
      Host.runNext(main);
    return main;
  }

  /** The rows the main list shows, one text each: name, size and date. */
  static List<String> rows(Activity act) {
    ListView list = act.findViewById(R.id.mainlist_list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // A null convertView builds a fresh row for every item, so rows scrolled out of sight are
      // listed too.
      View row = list.getAdapter().getView(i, null, list);
      rows.add(text(row, R.id.filelist_name) + "  " + text(row, R.id.filelist_size) + "  "
          + text(row, R.id.filelist_time));
    }
    return rows;
  }

  static String text(View root, int id) {
    TextView view = root.findViewById(id);
    // A row without that view gives "", so folder rows still print.
    return view == null ? "" : view.getText().toString().trim();
  }

  @Test
  public void start() throws Exception {
    MainActivity main = launch(System.getProperty("start"));
    System.out.println("Title: " + main.getSupportActionBar().getTitle()
        + (main.getSupportActionBar().getSubtitle() == null ? ""
            : " - " + main.getSupportActionBar().getSubtitle()));
    System.out.println("Status: " + text(main.getWindow().getDecorView(), R.id.mainlist_status)
        + "  " + text(main.getWindow().getDecorView(), R.id.mainlist_status_right));
    for (String row : rows(main))
      System.out.println("  " + row);
    View decor = main.getWindow().getDecorView();
    // Needs the window laid out, since createBitmap rejects a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // FileOutputStream does not create the parent folder, so "target" must already exist.
    String png = System.getProperty("png", "target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: " + new File(png).getAbsolutePath());
  }
}
