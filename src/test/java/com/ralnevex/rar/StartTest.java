/*
 * Builds a start folder holding a subfolder and two files, launches the app on it through
 * Start.launch, and checks the main list's rows: four in all, the folder before the files, and the
 * files in name order with their sizes.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void launcherShowsTheStartFolder() throws Exception {
    File dir = tmp.newFolder("start");
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "b.txt").toPath(), "hello".getBytes());
    // The 2048 zero bytes should show as 2 KB, and the five bytes of b.txt as 5 B.
    Files.write(new File(dir, "a.txt").toPath(), new byte[2048]);

    List<String> rows = Start.rows(Start.launch(dir.getPath()));

    assertEquals(4, rows.size());
    // Row 0 is not checked; each failure message is the row text itself.
    assertTrue(rows.get(1), rows.get(1).startsWith("sub"));
    assertTrue(rows.get(2), rows.get(2).startsWith("a.txt  2 KB"));
    assertTrue(rows.get(3), rows.get(3).startsWith("b.txt  5 B"));
  }
}
