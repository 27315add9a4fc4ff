/*
 * Runs the main file list under Robolectric on a temporary folder tree. It checks what the list
 * shows after taps, Back presses, panel commands, selection gestures and files changing on disk.
 * The static helpers wrap those gestures, and most idle the main looper so posted work has run
 * before the list or status line is read. start() fills and opens a fresh folder and sets dir,
 * from which the tests build expected paths. pos() maps a name to a list position, which tap,
 * press, box and icon all rely on.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Browsing jobs of the main list: folders, navigation, the panel, selection, disk changes. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
  /**
   * Gives each test its own empty root folder, deleted afterwards, so files written by one test
   * never reach another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Folder the last start() filled; expected status texts and selected paths are built from it.
   */
  File dir;

  MainActivity start() throws Exception {
    dir = new File(tmp.getRoot(), "start");
    return start(dir);
  }

  /** Fills dir with sub/deep/, b.zip (in.txt), a.txt ("hello") and c.txt (1000 B), shows it. */
  static MainActivity start(File dir) throws Exception {
    // mkdirs also creates dir itself, so this must run before any file is written into it.
    new File(dir, "sub/deep").mkdirs();
    Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
    // c.txt holds 1000 zero bytes so sorting by size separates it clearly from the 5 byte a.txt.
    Files.write(new File(dir, "c.txt").toPath(), new byte[1000]);
    // try-with-resources closes the stream before the launch, so b.zip is a finished archive when
    // the list reads it.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "b.zip")))) {
      zip.putNextEntry(new ZipEntry("in.txt"));
      zip.write("zipped".getBytes());
    }
    return Start.launch(dir.getPath());
  }

  /**
   * Runs every task queued on the main looper, so the effects of a click or key event have settled
   * before a test reads the screen.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ListView list(Activity act) {
    return act.findViewById(R.id.mainlist_list);
  }

  /**
   * Index in the list viewer's data, which the helpers pass on as the adapter position; a missing
   * name fails the test with a readable message.
   */
  static int pos(MainActivity main, String name) {
    for (int i = 0; i < main.listViewer.fileList.size(); i++)
      if (main.listViewer.fileList.get(i).name.equals(name))
        return i;
    throw new AssertionError(name + " not listed");
  }

  static void tap(MainActivity main, String name) {
    ListView list = list(main);
    int pos = pos(main, name);
    // getView with no recycled view builds a fresh row just for the click, so this works even
    // before the rows are laid out.
    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    idle();
  }

  /** Long press on a row of the list: the item menu (ContextMenu) opens. */
  static void press(MainActivity main, String name) {
    idle();
    ListView list = list(main);
    int pos = pos(main, name);
    // The listener is called directly instead of holding a touch, so no long-press timing is
    // involved; it needs the row on screen, hence the idle first.
    list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
  }

  /** The row view on the screen that shows position pos. */
  static View row(ListView list, int pos) {
    // Only visible rows exist as children, counted from the first visible position: position 3
    // with first visible 0 is child 3, and a row scrolled off gives null.
    return list.getChildAt(pos - list.getFirstVisiblePosition());
  }

  static View box(MainActivity main, String name) {
    idle();
    // The idle lets a pending refresh lay out the rows before the checkbox is looked up.
    return row(list(main), pos(main, name)).findViewById(R.id.filelist_checkbox);
  }

  static void check(MainActivity main, String name) {
    box(main, name).performClick();
  }

  /** Picks an item of the popup menu shown last. */
  static void popup(int id) {
    // Calling the menu's click listener with the item found by id stands in for a tap on the shown
    // menu; the idle then runs what the item posts.
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    idle();
  }

  static void panel(MainActivity main, int id) {
    Toolbar bar = main.findViewById(R.id.drawer_toolbar);
    bar.getMenu().performIdentifierAction(id, 0);
    idle();
  }

  static void key(Activity act, int action, int code, int meta) {
    // Zero down and event times, no repeat; meta carries modifier state such as Ctrl.
    act.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
  }

  static void back(Activity act) {
    // Down then up make one short press; elsewhere a down without an up holds the key.
    key(act, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
    key(act, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
    idle();
  }

  static String status(MainActivity main) {
    View root = main.getWindow().getDecorView();
    // Joins the two parts with two spaces; trim drops the gap when the right part is empty, so an
    // idle folder shows just its path.
    return (Start.text(root, R.id.mainlist_status) + "  " + Start.text(root, R.id.mainlist_status_right)).trim();
  }

  static List<String> names(MainActivity main) {
    List<String> names = new ArrayList<>();
    for (ListItem item : main.listViewer.fileList)
      names.add(item.name);
    return names;
  }

  /**
   * Depth-first search of the view tree for a button whose label equals text; returns the first
   * match or null.
   */
  static Button button(View root, String text) {
    if (root instanceof Button && ((Button) root).getText().toString().equals(text))
      return (Button) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        Button found = button(((ViewGroup) root).getChildAt(i), text);
        if (found != null)
          return found;
      }
    return null;
  }

  static int icon(MainActivity main, String name) {
    ListView list = list(main);
    View row = list.getAdapter().getView(pos(main, name), null, list);
    // The resource id the row icon's drawable was made from, compared below with R.drawable ids.
    return shadowOf(((ImageView) row.findViewById(R.id.filelist_icon)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void browseFoldersWithTapsUpAndBack() throws Exception {
    MainActivity main = start();
    // ".." first, then folders, then the archive, then the remaining files by name.
    assertEquals(Arrays.asList("..", "sub", "b.zip", "a.txt", "c.txt"), names(main));
    List<String> rows = Start.rows(main);
    // Row 3 is a.txt: its name, two spaces, its 5 byte size, two spaces, then further non-blank
    // text.
    assertTrue(rows.get(3), rows.get(3).matches("a\\.txt  5 B  \\S.*"));
    assertEquals(R.drawable.ic_upfolder, icon(main, ".."));
    assertEquals(R.drawable.ic_folder, icon(main, "sub"));
    assertEquals(R.drawable.ic_file_rar, icon(main, "b.zip"));
    assertEquals(dir.getPath(), status(main));

    tap(main, "sub");
    assertEquals(Arrays.asList("..", "deep"), names(main));
    assertEquals(dir + "/sub", status(main));
    tap(main, "..");
    assertEquals(dir.getPath(), status(main));

    // The visits were start, sub, start, so Back walks that history rather than going up: sub,
    // then start, and a third Back with nothing earlier finishes the activity.
    back(main);
    assertEquals(dir + "/sub", status(main));
    back(main);
    assertEquals(dir.getPath(), status(main));
    assertFalse(main.isFinishing());
    back(main);
    assertTrue(main.isFinishing());
  }

  @Test
  public void upMultipleHistorySkipsMissingFoldersAndLongBackCloses() throws Exception {
    MainActivity main = start();
    tap(main, "sub");
    tap(main, "deep");
    // Opens a picker of parent folders; the button labelled "start" jumps there.
    panel(main, R.id.navpanel_up_multiple);
    Activity up = Host.startNext(main);
    idle();
    button(up.getWindow().getDecorView(), "start").performClick();
    Host.finished(main, up);
    assertEquals(dir.getPath(), status(main));

    // History is start, sub, deep: deep is gone, so Back goes to sub.
    new File(dir, "sub/deep").delete();
    back(main);
    assertEquals(dir + "/sub", status(main));

    // Only the down event is sent; idling for the long-press timeout makes it a held Back, which
    // closes the activity although history remains.
    key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
    assertTrue(main.isFinishing());
  }

  @Test
  public void settingsSortHideAndPutArchivesFirstOnRefresh() throws Exception {
    MainActivity main = start();
    // One byte, so this hidden file sorts first by ascending size once hidden files are shown.
    Files.write(new File(dir, ".h").toPath(), new byte[1]);
    SystemF.getSharedPref().edit().putString("prefs_sort", "Size")
        .putBoolean("prefs_arcfirst", false).putBoolean("prefs_hidden_files", false).apply();
    // The refresh reads the new settings: folders still lead, then by descending size c.txt (1000
    // B), b.zip no longer first and a.txt (5 B), with .h hidden.
    panel(main, R.id.navpanel_refresh);
    assertEquals(Arrays.asList("..", "sub", "c.txt", "b.zip", "a.txt"), names(main));

    SystemF.getSharedPref().edit().putString("prefs_sort", "SizeReverse")
        .putBoolean("prefs_arcfirst", true).putBoolean("prefs_hidden_files", true).apply();
    // Ascending, archives first, hidden shown: b.zip leads the files, then .h (1 B), a.txt (5 B),
    // c.txt (1000 B).
    panel(main, R.id.navpanel_refresh);
    assertEquals(Arrays.asList("..", "sub", "b.zip", ".h", "a.txt", "c.txt"), names(main));
  }

  @Test
  public void navigationPanelUpFavoritesAndArchiveHistory() throws Exception {
    File root = tmp.getRoot();
    // The history keeps at most 8 entries, newest listed first, so b.zip becomes child 0 and
    // /gone.zip child 1.
    SystemF.prefStringsAppend("ArcHistory", "/gone.zip", 8);
    SystemF.prefStringsAppend("ArcHistory", new File(root, "start/b.zip").getPath(), 8);
    FavoritesAdd.saveFavStrings(new ArrayList<>(Arrays.asList("Sub")),
        new ArrayList<>(Arrays.asList(new File(root, "start/sub").getPath())));
    MainActivity main = start();
    ExpandableListView nav = main.findViewById(R.id.left_drawer);
    // Expanding the group gives its children flat list positions, which the clicks below compute.
    nav.expandGroup(NavDrawer.GROUP_HISTORY);

    panel(main, R.id.navpanel_updir);
    // updir moves from start up to the temporary root.
    assertEquals(root.getPath(), status(main));
    // Favorites: the device storage first, then the one added.
    nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
    idle();
    assertEquals(dir + "/sub", status(main));

    // Group 2 child 0 is b.zip; opening it starts an activity that Host.runNext runs, after which
    // the list shows the archive's contents.
    nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
    idle();
    Host.runNext(main);
    assertEquals(Arrays.asList("..", "in.txt"), names(main));
    assertEquals("b.zip", status(main));

    // An archive that is gone is reported and dropped from the history.
    nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
    idle();
    // The missing archive starts a message activity whose msgtext extra carries the error.
    assertEquals("Cannot find /gone.zip",
        shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("msgtext"));
    assertEquals(Arrays.asList(new File(root, "start/b.zip").getPath()),
        SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory"));
  }

  @Test
  public void selectWithCheckboxesSelectAllRowMenuMaskAndKeys() throws Exception {
    MainActivity main = start();
    check(main, "a.txt");
    // One of four entries selected (".." is not counted), with a.txt's 5 bytes shown first.
    assertTrue(status(main), status(main).startsWith("1 / 4  5 B / "));
    // Checking ".." selects all four entries; checking it again clears them, leaving only the
    // path.
    check(main, "..");
    assertTrue(status(main), status(main).startsWith("4 / 4  "));
    check(main, "..");
    assertEquals(dir.getPath(), status(main));

    // "*.TXT" picks a.txt and c.txt, so the mask ignores case.
    selectByMask(main, "a.txt", "*.TXT");
    assertEquals(Arrays.asList(dir + "/a.txt", dir + "/c.txt"), Arrays.asList(main.listViewer.getSelected(false)));
    // A long click on any checkbox opens the selection menu; invert turns the two .txt files into
    // sub and b.zip.
    box(main, "a.txt").performLongClick();
    popup(R.id.menu_select_invert);
    assertEquals(Arrays.asList(dir + "/sub", dir + "/b.zip"), Arrays.asList(main.listViewer.getSelected(false)));
    box(main, "a.txt").performLongClick();
    popup(R.id.menu_select_unselect_all);
    assertEquals(dir.getPath(), status(main));

    // Ctrl+A on key up selects all four entries.
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
    assertEquals(4, main.listViewer.getSelectedCount());
    box(main, "a.txt").performLongClick();
    popup(R.id.menu_select_unselect_all);

    // Del acts on the focused row; No leaves it unselected again.
    list(main).requestFocus();
    // Down moves the focus from ".." at position 0 to sub at position 1, which Del then offers to
    // delete.
    key(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0);
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0);
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL, 0);
    idle();
    Activity ask = Host.startNext(main);
    assertEquals("Delete " + dir + "/sub?", Start.text(ask.getWindow().getDecorView(), R.id.messagebox_info));
    ask.findViewById(R.id.btnno).performClick();
    Host.finished(main, ask);
    assertEquals(0, main.listViewer.getSelectedCount());
    assertTrue(new File(dir, "sub").exists());

    // Braces in a mask stand for themselves.
    File braces = tmp.newFolder("braces");
    for (String name : new String[] {"Datei {1}.txt", "a.txt", "b.TXT"})
      Files.write(new File(braces, name).toPath(), new byte[1]);
    MainActivity other = Start.launch(braces.getPath());
    // Each mask with a brace matches only "Datei {1}.txt"; "*.txt" matches all three files, b.TXT
    // included, returned in list order.
    for (String mask : new String[] {"Datei {*", "*}.txt", "*.txt"}) {
      selectByMask(other, "a.txt", mask);
      List<String> selected = Arrays.asList(other.listViewer.getSelected(false));
      assertEquals(mask, mask.equals("*.txt") ? Arrays.asList(braces + "/a.txt", braces + "/b.TXT",
          braces + "/Datei {1}.txt") : Arrays.asList(braces + "/Datei {1}.txt"), selected);
      // Clears the selection so each mask starts from none.
      box(other, "a.txt").performLongClick();
      popup(R.id.menu_select_unselect_all);
    }
  }

  /** Selects by mask through the selection menu of the row name. */
  static void selectByMask(MainActivity main, String name, String mask) {
    // The selection menu's mask item starts a text dialog; it is run by Host.startNext, filled,
    // confirmed with OK, and its result returned by Host.finished.
    box(main, name).performLongClick();
    popup(R.id.menu_select_select_by_mask);
    Activity dialog = Host.startNext(main);
    ((EditText) dialog.findViewById(R.id.getstring_string)).setText(mask);
    dialog.findViewById(R.id.btnok).performClick();
    Host.finished(main, dialog);
  }

  @Test
  public void listFollowsDiskChangesUnlessSomethingIsSelected() throws Exception {
    MainActivity main = start();
    // While a.txt is checked the list holds still, so x.txt is written but not shown.
    check(main, "a.txt");
    Files.write(new File(dir, "x.txt").toPath(), new byte[1]);
    // The condition never holds, so all 100 rounds run: about 5 s of real sleep and 100 s of
    // looper time.
    waitForDisk(() -> false);
    assertFalse(names(main).contains("x.txt"));

    // Unchecking lifts the hold; the next refresh rereads the folder, so x.txt shows as well as
    // y.txt.
    check(main, "a.txt");
    Files.write(new File(dir, "y.txt").toPath(), new byte[1]);
    waitForDisk(() -> names(main).contains("y.txt"));
    assertTrue(names(main).contains("x.txt"));
  }

  /** Lets the file observer's thread report and the list's delayed refresh run. */
  static void waitForDisk(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Up to 100 rounds, stopping once done holds; a timeout returns silently and leaves the
    // following assertion to fail.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      // Real sleep gives the observer's own thread time to see the change, since idling the looper
      // runs only the main thread's tasks.
      Thread.sleep(50);
      // Advances the main looper's clock by one second, running any delayed refresh that has come
      // due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }
}
