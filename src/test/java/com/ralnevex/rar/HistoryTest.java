/*
 * Builds a folder d/sub holding a zip that has an inner folder f, then opens the main screen on d.
 * It walks into sub, into the archive and into f, and records where the list stands after each
 * step. It then opens a second archive from the archive history and presses back over and over.
 * This checks that back returns to each archive and folder in reverse order, and that the activity
 * finishes only after back is pressed in d.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Finds the row by its exact name in fileList and clicks that position. A name that is not
   * listed fails the test with the name as its message.
   */
  private static void click(FileListViewer lv, String name) {
    for (int i = 0; i < lv.fileList.size(); i++)
      if (lv.fileList.get(i).name.equals(name)) {
        lv.listView.performItemClick(null, i, 0);
        return;
      }
    throw new AssertionError(name);
  }

  /** Where the main list is: the folder, or the archive name and its folder. */
  private static String where(FileListViewer lv) {
    // Examples: folder .../d gives "d", folder f inside a.zip gives "a.zip:f", and the archive
    // root, whose folder is "", gives "a.zip:".
    return lv.arcMode ? PathF.pointToName(lv.getArcName()) + ":" + lv.getArcDir()
        : PathF.pointToName(lv.getDir());
  }

  @Test
  public void backWalksTheFoldersAndArchivesEntered() throws Exception {
    File sub = tmp.newFolder("d", "sub");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sub, "a.zip")))) {
      // The entry path gives the archive an inner folder f to step into.
      zip.putNextEntry(new ZipEntry("f/x.txt"));
      zip.write('x');
    }
    // The launch folder is sub's parent, which is d, so the first recorded place is "d".
    MainActivity main = Start.launch(sub.getParent());
    FileListViewer lv = main.listViewer;

    List<String> path = new ArrayList<>();
    path.add(where(lv));
    click(lv, "sub");
    path.add(where(lv));
    click(lv, "a.zip");
    // Opening the archive starts another activity. Host.runNext runs it until it finishes and
    // hands its result back before the list is read.
    Host.runNext(main);
    path.add(where(lv));
    click(lv, "f");
    // Refreshing reads the archive again, under historyLock: that records nothing.
    lv.navigationEvent(3, R.id.navpanel_refresh, null);
    Host.runNext(main);
    path.add(where(lv));
    assertEquals(Arrays.asList("d", "sub", "a.zip:", "a.zip:f"), path);

    // Another archive opened from the archive history: back opens the first one again.
    File b = new File(sub, "b.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(b))) {
      zip.putNextEntry(new ZipEntry("y.txt"));
    }
    // This puts b.zip in the stored archive history, so the navigation entry below can be found by
    // its index in that list.
    SystemF.prefStringsAppend("ArcHistory", b.getPath(), 8);
    lv.navigationEvent(2, SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory").indexOf(b.getPath()), null);
    Host.runNext(main);
    assertEquals("b.zip:", where(lv));
    // Back from b.zip reopens a.zip at f. That again goes through a started activity, so the next
    // one is run.
    main.onBackPressed();
    Host.runNext(main);
    assertEquals("a.zip:f", where(lv));

    List<String> back = new ArrayList<>();
    // These three backs start no activity that the test has to run; each is read at once.
    for (int i = 0; i < 3; i++) {
      main.onBackPressed();
      back.add(where(lv));
    }
    assertEquals(Arrays.asList("a.zip:", "sub", "d"), back);
    // After returning to d, the activity is still open; one more back finishes it.
    assertFalse(main.isFinishing());
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }
}
