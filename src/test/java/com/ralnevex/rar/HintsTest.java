/*
 * Checks that the check box on the list's top row selects and unselects every file of a two-file
 * folder, and that the long-press hint toast appears only on the first two clicks. The number of
 * hints shown is kept in shared preferences.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HintsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void selectAllHintShowsAtMostTwiceCountedInPreferences() throws Exception {
    File dir = tmp.newFolder("d");
    new File(dir, "a.txt").createNewFile();
    new File(dir, "b.txt").createNewFile();
    // Start.launch opens the main screen on this folder, so the list holds the top row plus a.txt
    // and b.txt.
    MainActivity main = Start.launch(dir.getPath());
    FileListViewer lv = main.listViewer;
    String hint = main.getString(R.string.hint_long_checkbox_select);

    // The check box of the top row selects all and unselects all, with a hint each time.
    View top = lv.listView.getAdapter().getView(0, null, lv.listView);
    List<String> seen = new ArrayList<>();
    // Three clicks: select all, unselect all, select all again. The third click must show no hint
    // because two have been shown already.
    for (int i = 0; i < 3; i++) {
      // The toast count is taken before the click, so a hint is recorded only when this click
      // added exactly one toast and that toast has the hint text.
      int toasts = ShadowToast.shownToastCount();
      top.findViewById(R.id.filelist_checkbox).performClick();
      seen.add(lv.getSelectedCount() + (ShadowToast.shownToastCount() == toasts + 1
          && hint.equals(ShadowToast.getTextOfLatestToast()) ? " hint" : ""));
    }
    // The trace is 2 selected with a hint, then 0 with a hint, then 2 with no toast.
    assertEquals(Arrays.asList("2 hint", "0 hint", "2"), seen);
    // The counter stops at 2 and is not raised by the third, silent click.
    assertEquals(2, SystemF.getSharedPref().getInt(Hints.HINT_LONG_PRESS_TO_SELECT, 0));
  }
}
