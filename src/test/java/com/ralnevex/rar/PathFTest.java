/*
 * Checks the path string helpers in PathF, one input and output pair per assertion. It covers
 * reading, comparing and replacing extensions, splitting a path into folder and name, and adding
 * or removing a trailing slash. It also covers telling archive names from other names, checking
 * direct parents and spotting wildcards. Edge cases include dots in folder names, bare relative
 * names and the empty archive root.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathFTest {
  @Test
  public void namesExtensionsAndSlashes() {
    assertEquals("gz", PathF.getExt("/d/a.tar.gz"));
    // A dot in the folder part is not an extension when the name itself has none.
    assertEquals("", PathF.getExt("/d.x/a"));
    // The comparison ignores case and takes the extension without its dot.
    assertTrue(PathF.cmpExt("/d/A.REV", "rev"));
    // The extraction folder of "a.tar.gz" drops the extension twice; a null extension removes it.
    assertEquals("/d/a.tar", PathF.setExt("/d/a.tar.gz", null));
    assertEquals("/d.x/a", PathF.setExt("/d.x/a", null));
    assertEquals("/d.x/a.rar", PathF.setExt("/d.x/a", "rar"));
    assertEquals("a.zip", PathF.setExt("a.rar", "zip"));

    // The name starts after the last slash: "/d/" is three characters, so the name starts at index
    // 3.
    assertEquals(3, PathF.getNamePos("/d/a.txt"));
    assertEquals(0, PathF.getNamePos("a.txt"));
    assertEquals("a.txt", PathF.pointToName("/d/a.txt"));
    assertEquals("", PathF.pointToName("/d/"));
    assertEquals("/d", PathF.removeNameFromPath("/d/a.txt"));
    // A file in the root keeps "/" as its folder rather than an empty string.
    assertEquals("/", PathF.removeNameFromPath("/a.txt"));
    assertEquals("f", PathF.removeNameFromPath("f/x.txt"));
    // A bare name has an empty folder.
    assertEquals("", PathF.removeNameFromPath("x.txt"));

    assertEquals("/d/", PathF.addEndSlash("/d"));
    assertEquals("/d/", PathF.addEndSlash("/d/"));
    // An archive's root folder is "": its items stay bare names.
    assertEquals("", PathF.addEndSlash(""));
    assertEquals("/d", PathF.removeEndSlash("/d/"));
    // A lone root slash is not removed.
    assertEquals("/", PathF.removeEndSlash("/"));
    assertTrue(PathF.isFullPath("/d"));
    assertFalse(PathF.isFullPath("d/x"));
  }

  @Test
  public void archivesParentsAndWildcards() {
    // Volume parts, numbered volumes and two-part extensions such as .tar.gz are all archive
    // names, whatever their case.
    for (String name : new String[] {"/d/a.rar", "/d/A.ZIP", "/d/a.part2.rar", "/d/a.r00",
        "/d/a.r15", "/d/a.7z", "/d/a.7z.001", "/d/a.tar.gz", "/d/a.tgz", "/d/a.tar.bz2"})
      assertTrue(name, PathF.isArcName(name));
    // A folder with an archive extension, a name without a dot, .rev and a single-digit .r0 are
    // not archive names.
    for (String name : new String[] {"/d/a.txt", "/d/a", "/d.rar/a", "/d/rar", "/d/a.rev", "/d/a.r0"})
      assertFalse(name, PathF.isArcName(name));

    assertTrue(PathF.isParent("/d", "/d/a"));
    assertTrue(PathF.isParent("/d/", "/d/a"));
    assertTrue(PathF.isParent("/", "/a"));
    // Only a direct child counts; a grandchild does not.
    assertFalse(PathF.isParent("/d", "/d/a/b"));
    // "/d" is not a parent of "/dx/a", so a plain prefix match is not enough.
    assertFalse(PathF.isParent("/d", "/dx/a"));
    assertTrue(PathF.isParent("f", "f/x.txt"));
    // The empty archive root is not the parent of an item inside folder f.
    assertFalse(PathF.isParent("", "f/x.txt"));

    assertTrue(PathF.isWildcard("/d/*"));
    assertTrue(PathF.isWildcard("a?.txt"));
    assertFalse(PathF.isWildcard("/d/a.txt"));
  }
}
