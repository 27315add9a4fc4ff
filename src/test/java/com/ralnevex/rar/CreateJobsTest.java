/*
 * Drives the create-archive options dialog, GetArcNameActivity, and the background command it
 * starts, then checks the archives made with zip4j and what the main list shows afterwards. Child
 * activities start through Host or through take. take records each child's start request and
 * controller in two maps, so back can return its result under the right request code and a test
 * can later stop or resume it. Other tests call static rules directly: proposed names, the command
 * data built from dialog extras, volume size parsing, profiles and the dictionary range taken from
 * total memory.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Jobs of the issue "create archives": add from the menus, the option pages, profiles, paste. */
@RunWith(RobolectricTestRunner.class)
public class CreateJobsTest {
  /**
   * Each test gets its own root, under which folder() and big() create their folders.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each file holds "data of " plus its name, which the password test reads back after extraction.
   */
  private File folder(String name, String... files) throws Exception {
    File dir = tmp.newFolder(name);
    for (String f : files)
      Files.write(new File(dir, f).toPath(), ("data of " + f).getBytes());
    return dir;
  }

  private static void click(Activity act, int id) {
    act.findViewById(id).performClick();
  }

  private static String text(Activity act, int id) {
    return ((TextView) act.findViewById(id)).getText().toString();
  }

  private static void type(Activity act, int id, String text) {
    ((EditText) act.findViewById(id)).setText(text);
  }

  /**
   * Start request of each child taken by take, keyed by the child; back reads its request code
   * from here.
   */
  private final Map<Activity, ShadowActivity.IntentForResult> started = new HashMap<>();
  /**
   * Controller of each taken child, so a test can drive its lifecycle afterwards, for example stop
   * and later resume.
   */
  private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

  /**
   * Starts the next activity parent started, as Host.startNext does, and takes it off the host's
   * list at once, so that the activities it starts in turn come next there.
   */
  @SuppressWarnings("unchecked")
  private <T extends Activity> T take(Activity parent) throws Exception {
    // Removes the request from the parent's queue, so the next call, or a Host helper, sees the
    // one after it.
    ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
    // The class is loaded from the intent's component name and built with that intent; setup takes
    // it through create, start and resume.
    ActivityController<?> c = Robolectric.buildActivity(
        Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class),
        next.intent).setup();
    started.put(c.get(), next);
    controllers.put(c.get(), c);
    return (T) c.get();
  }

  /** Hands the result of a taken child back to parent, as Host.finished does. */
  private void back(Activity parent, Activity child) {
    // Delivers the child's result code and data under the request code it was started with.
    shadowOf(parent).callOnActivityResult(started.get(child).requestCode,
        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    // Runs what the parent posts while handling the result, such as starting the next activity.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Main menu Add: the options dialog. */
  private GetArcNameActivity options(MainActivity main) throws Exception {
    // A bare menu item carrying only the Add id stands in for the tap in the options menu.
    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_add));
    return take(main);
  }

  /** Long click on a row of the main list and a tap on an item of its menu. */
  private static void itemMenu(MainActivity main, int row, int item) {
    ListView list = main.findViewById(R.id.mainlist_list);
    // row is used as both child index and position, which match only while the list's first row is
    // at the top.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    popupItem(item);
  }

  private static void popupItem(int item) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  /** OK in the options dialog, whose result starts BackgroundCommand. */
  private void ok(MainActivity main, GetArcNameActivity g) {
    click(g, R.id.btnok);
    back(main, g);
  }

  /** Runs the started BackgroundCommand until it stays open with its messages, then closes it. */
  private List<String> messages(Activity parent) throws Exception {
    Activity bc = take(parent);
    // Once the work ends and the command stays open to show its messages, the cancel button reads
    // Close; idling until then lets the work complete.
    Host.idleUntil(() -> text(bc, R.id.btncancel).equals(StrF.st(R.string.btn_close)));
    assertEquals("100%", text(bc, R.id.bckcmd_percent));
    Adapter msgs = ((ListView) bc.findViewById(R.id.bckcmd_msglist)).getAdapter();
    List<String> list = new ArrayList<>();
    for (int i = 0; i < msgs.getCount(); i++)
      list.add((String) msgs.getItem(i));
    // On a finished command this button closes the activity, and back then gives its result to
    // parent.
    click(bc, R.id.btncancel);
    assertTrue(bc.isFinishing());
    back(parent, bc);
    return list;
  }

  private static List<String> names(File zip) throws Exception {
    List<String> list = new ArrayList<>();
    for (FileHeader h : new ZipFile(zip).getFileHeaders())
      list.add(h.getFileName());
    // Sorted so comparisons do not depend on the order the entries were stored in.
    java.util.Collections.sort(list);
    return list;
  }

  @Test
  public void addOpensOptionsFromMenuItemMenuAndAltA() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    MainActivity main = Start.launch(dir.getPath());

    GetArcNameActivity g = options(main);
    // Opened from the main menu with no row chosen, the name comes from the folder, as "*" does in
    // proposedArchiveNames.
    assertEquals("src.rar", text(g, R.id.getarc_name));
    String titles = "";
    for (int i = 0; i < g.mViewPager.getAdapter().getCount(); i++)
      titles += g.mViewPager.getAdapter().getPageTitle(i) + " ";
    assertEquals("General Advanced Options Comment ", titles);
    click(g, R.id.btncancel);
    back(main, g);

    // Row 1 is a.txt, below ".." at row 0, so the name is that file's without its extension.
    itemMenu(main, 1, R.id.menu_mainctx_add_options);
    g = take(main);
    assertEquals("a.rar", text(g, R.id.getarc_name));
    click(g, R.id.btncancel);
    back(main, g);

    // Alt+A on key up opens the same dialog with the folder's name.
    main.onKeyUp(KeyEvent.KEYCODE_A,
        new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_ALT_ON));
    g = take(main);
    assertEquals("src.rar", text(g, R.id.getarc_name));
    click(g, R.id.btncancel);
    back(main, g);

    // Add to archive straight from the item menu uses the default format 0.
    itemMenu(main, 2, R.id.menu_mainctx_add_archive);
    // The command fails here, and its first message reports the operation unsupported for b.rar.
    assertEquals(dir + "/b.rar: the operation is not supported", messages(main).get(0));
  }

  @Test
  public void okCreatesArchiveAndListMovesToIt() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    // Ten zips a0 to a9 make the out listing long enough for the scroll position to be checked.
    File out = folder("out", "a0.zip", "a1.zip", "a2.zip", "a3.zip", "a4.zip", "a5.zip",
        "a6.zip", "a7.zip", "a8.zip", "a9.zip");
    MainActivity main = Start.launch(dir.getPath());

    GetArcNameActivity g = options(main);
    ok(main, g);
    assertEquals(dir + "/src.rar: the operation is not supported", messages(main).get(0));

    g = options(main);
    click(g, R.id.getarc_format_zip);
    type(g, R.id.getarc_name, out + "/new");
    ok(main, g);
    Host.runNext(main);
    // The typed name has no extension and ZIP is chosen, so new.zip is made in out with both
    // files; Host.runNext runs the command.
    assertEquals(List.of("a.txt", "b.txt"), names(new File(out, "new.zip")));
    // The list shows the archive's folder, scrolled to the archive.
    List<String> rows = Start.rows(main);
    // out lists "..", a0.zip to a9.zip and new.zip, twelve rows, so new.zip sorts last at index
    // 11, and a last visible position of 11 shows it was scrolled into view.
    assertTrue(rows.toString(), rows.get(11).startsWith("new.zip"));
    assertEquals(11, ((ListView) main.findViewById(R.id.mainlist_list)).getLastVisiblePosition());
  }

  @Test
  public void optionsStoreDeleteTestAndCommentText() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    MainActivity main = Start.launch(dir.getPath());
    GetArcNameActivity g = options(main);
    click(g, R.id.getarc_format_zip);
    ((Spinner) g.findViewById(R.id.getarc_compressionspinner)).setSelection(0);
    // Compression item 0 stores without packing; delfiles removes the sources once they are added.
    click(g, R.id.getarc_delfiles);
    click(g, R.id.getarc_testarchived);
    type(g, R.id.getarc_cmttext, "made by a test");
    ok(main, g);
    Host.runNext(main);

    ZipFile zip = new ZipFile(new File(dir, "src.zip"));
    assertEquals(CompressionMethod.STORE, zip.getFileHeader("a.txt").getCompressionMethod());
    assertEquals("made by a test", zip.getComment());
    assertFalse(new File(dir, "a.txt").exists());
    assertFalse(new File(dir, "b.txt").exists());
  }

  @Test
  public void optionsSeparateArchivesNamedByMask() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    MainActivity main = Start.launch(dir.getPath());
    GetArcNameActivity g = options(main);
    click(g, R.id.getarc_format_zip);
    click(g, R.id.getarc_separatearc);
    assertFalse(g.findViewById(R.id.getarc_arcnamemask).isEnabled());
    click(g, R.id.getarc_genarcname);
    assertEquals("yyyymmddhhmmss", text(g, R.id.getarc_arcnamemask));
    assertTrue(g.findViewById(R.id.getarc_arcnamemask).isEnabled());
    ok(main, g);
    Host.runNext(main);

    String[] made = dir.list((d, n) -> n.endsWith(".zip"));
    java.util.Arrays.sort(made);
    assertEquals(2, made.length);
    // Each file gets its own archive, named by its full name, the 14 digits of the yyyymmddhhmmss
    // mask, then .zip.
    assertTrue(made[0], made[0].matches("a\\.txt\\d{14}\\.zip"));
    assertTrue(made[1], made[1].matches("b\\.txt\\d{14}\\.zip"));
    assertEquals(List.of("b.txt"), names(new File(dir, made[1])));
  }

  @Test
  public void optionsPassword() throws Exception {
    File dir = folder("src", "a.txt");
    MainActivity main = Start.launch(dir.getPath());
    GetArcNameActivity g = options(main);
    click(g, R.id.getarc_format_zip);
    click(g, R.id.getarc_setpsw);
    Activity psw = Host.startNext(g);
    // The encrypted-names option is hidden for ZIP.
    assertEquals(View.GONE, psw.findViewById(R.id.getpsw_encnames).getVisibility());
    type(psw, R.id.getpsw_edit, "secret");
    // Show password switches the field to visible password input.
    click(psw, R.id.getpsw_showpsw);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        ((EditText) psw.findViewById(R.id.getpsw_edit)).getInputType());
    click(psw, R.id.btnok);
    Host.finished(g, psw);
    ok(main, g);
    Host.runNext(main);

    // Extracting with the password restores the original text.
    ZipFile zip = new ZipFile(new File(dir, "a.zip"), "secret".toCharArray());
    assertTrue(zip.isEncrypted());
    zip.extractAll(tmp.newFolder("x").getPath());
    assertEquals("data of a.txt", new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("x/a.txt"))));
  }

  /** A folder with big.bin, 150000 bytes that do not compress. */
  private File big() throws Exception {
    File dir = tmp.newFolder("src");
    byte[] data = new byte[150000];
    // Seed 1 writes the same bytes each run; random bytes do not shrink, so at 64 KB per volume
    // 150000 bytes need three volumes, since 65536 × 2 = 131072.
    new Random(1).nextBytes(data);
    Files.write(new File(dir, "big.bin").toPath(), data);
    return dir;
  }

  /**
   * Adds big.bin to ZIP volumes of 64 KB with a pause between volumes, and waits until
   * BackgroundCommand asks for the second volume.
   */
  private Activity volumesAsked(MainActivity main) throws Exception {
    GetArcNameActivity g = options(main);
    // The volume controls apply to format 0; the values typed there stay when ZIP is picked.
    type(g, R.id.getarc_volsize, "64");
    ((Spinner) g.findViewById(R.id.getarc_volsizeitem)).setSelection(1);
    // Pause asks before each further volume, which gives the test a point to wait at.
    click(g, R.id.getarc_volpause);
    click(g, R.id.getarc_format_zip);
    ok(main, g);
    Activity bc = take(main);
    // Waits until the command starts the activity asking about the next volume.
    Host.idleUntil(() -> shadowOf(bc).peekNextStartedActivityForResult() != null);
    return bc;
  }

  @Test
  public void volumesWithPauseInTheBackgroundAndCancel() throws Exception {
    File dir = big();
    MainActivity main = Start.launch(dir.getPath());
    Activity bc = volumesAsked(main);
    // Background moves the task back; the controller calls below then do what the system would.
    click(bc, R.id.btnbackground);
    assertTrue(shadowOf(bc).isTaskMovedToBack());
    controllers.get(bc).pause().stop(); // What the system does with a task moved to the back.
    ShadowNotificationManager nm = shadowOf(main.getSystemService(NotificationManager.class));
    Notification n = nm.getNotification(0);
    // The notification with id 0 names the archive being made and counts progress up to 100;
    // tapping it opens MainActivity.
    assertEquals("Creating big.zip", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    ((BackgroundCommand) bc).notifyProgress(40);
    assertEquals(40, nm.getNotification(0).extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    Activity ask = Host.startNext(bc);
    // The question proposes the same 64 KB the options set.
    assertEquals("64 KB", text(ask, R.id.askcreatevol_volsize) + " "
        + ((Spinner) ask.findViewById(R.id.askcreatevol_volsizeitem)).getSelectedItem());
    // Create makes one more volume and the command asks again; createall on the second question
    // makes every remaining volume without asking.
    click(ask, R.id.btncreate);
    Host.finished(bc, ask);
    Host.idleUntil(() -> shadowOf(bc).peekNextStartedActivityForResult() != null);
    ask = Host.startNext(bc);
    click(ask, R.id.btncreateall);
    Host.finished(bc, ask);
    Host.idleUntil(bc::isFinishing);
    n = nm.getNotification(0);
    assertEquals(StrF.st(R.string.operation_completed),
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // It can be swiped away, and a tap clears it.
    assertEquals(Notification.FLAG_AUTO_CANCEL,
        n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
    // Bringing the command back to the front clears the notification.
    controllers.get(bc).start().resume();
    assertEquals(0, nm.size());
    back(main, bc);
    // The 150000 bytes end up in big.z01, big.z02 and big.zip, the names split ZIP volumes take.
    assertTrue(new File(dir, "big.z02").exists());
    assertTrue(new ZipFile(new File(dir, "big.zip")).isSplitArchive());

    // Cancel while the command waits.
    for (String name : new String[] {"big.zip", "big.z01", "big.z02"})
      new File(dir, name).delete();
    Activity cancelled = volumesAsked(main);
    // Cancel while the command waits for the volume answer finishes it with RESULT_CANCELED and
    // leaves no volume behind.
    click(cancelled, R.id.btncancel);
    Host.idleUntil(cancelled::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    assertEquals(List.of("big.bin"), List.of(dir.list()));
  }

  private static boolean enabled(Activity act, int id) {
    return act.findViewById(id).isEnabled();
  }

  @Test
  public void pagesDisableWhatDoesNotApplyToTheFormat() throws Exception {
    MainActivity main = Start.launch(folder("src", "a.txt").getPath());
    GetArcNameActivity g = options(main);
    // Controls offered only for format 0; all are enabled while it is chosen.
    int[] rarOnly = {R.id.getarc_solid, R.id.getarc_dictsizespinner, R.id.getarc_recrecnum,
        R.id.getarc_volsize, R.id.getarc_volpause, R.id.getarc_recvolnum, R.id.getarc_blake2};
    for (int id : rarOnly)
      assertTrue(enabled(g, id));
    // rar4 keeps the volume controls but not blake2, and ZIP disables every one of them.
    click(g, R.id.getarc_format_rar4);
    assertTrue(enabled(g, R.id.getarc_volsize));
    assertFalse(enabled(g, R.id.getarc_blake2));
    click(g, R.id.getarc_format_zip);
    for (int id : rarOnly)
      assertFalse(enabled(g, id));
    // Choosing ZIP also swaps the name's extension.
    assertEquals("a.zip", text(g, R.id.getarc_name));
    type(g, R.id.getarc_name, "b.rar"); // The name's extension picks the format.
    assertTrue(((RadioButton) g.findViewById(R.id.getarc_format_rar)).isChecked());
    assertTrue(enabled(g, R.id.getarc_solid));

    click(g, R.id.getarc_setpsw); // Encrypted names are offered for format 0.
    assertEquals(View.VISIBLE, Host.startNext(g).findViewById(R.id.getpsw_encnames).getVisibility());

    // Comment text and comment file exclude each other: filling one disables the other, and
    // clearing the text enables the file field again.
    type(g, R.id.getarc_cmttext, "text");
    assertFalse(enabled(g, R.id.getarc_cmtfilename));
    type(g, R.id.getarc_cmttext, "");
    type(g, R.id.getarc_cmtfilename, "file");
    assertFalse(enabled(g, R.id.getarc_cmttext));
  }

  /** Taps the row of name in the list of a file list activity. */
  private static void tapRow(Activity act, int listId, String name) {
    ListView list = act.findViewById(listId);
    // Matches on the item's name, not its shown text, and clicks with a fresh row view; a missing
    // name fails the test.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (((ListItem) list.getAdapter().getItem(i)).name.equals(name)) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return;
      }
    throw new AssertionError(name + " not listed");
  }

  @Test
  public void browseForArchiveNameAndCommentFile() throws Exception {
    File dir = folder("src", "a.txt", "note.txt");
    Files.write(new File(dir, "note.txt").toPath(), "comment from a file".getBytes());
    File sub = new File(dir, "sub");
    sub.mkdir();
    MainActivity main = Start.launch(dir.getPath());
    itemMenu(main, 2, R.id.menu_mainctx_add_options); // a.txt, after sub
    GetArcNameActivity g = take(main);
    click(g, R.id.getarc_format_zip);
    click(g, R.id.btnbrowse);
    Activity browse = Host.startNext(g);
    tapRow(browse, R.id.browse_list, "sub");
    // folderonly returns the folder open in the browser, and the dialog keeps a.zip as the file
    // name inside it.
    click(browse, R.id.browse_folderonly);
    Host.finished(g, browse);
    assertEquals(sub + "/a.zip", text(g, R.id.getarc_name));

    // The browser opened next lists note.txt from this folder.
    type(g, R.id.getarc_cmtfilename, dir + "/");
    // Fragment 3 is the Comment page, the fourth of the titles.
    Fragment comment = g.getSupportFragmentManager().getFragments().get(3);
    comment.getView().findViewById(R.id.btnbrowse).performClick();
    browse = Host.startNext(g);
    tapRow(browse, R.id.browse_list, "note.txt");
    Host.finished(g, browse);
    assertEquals(dir + "/note.txt", text(g, R.id.getarc_cmtfilename));
    ok(main, g);
    Host.runNext(main);
    // The file's text becomes the archive comment, and the list ends in the archive's folder, sub.
    assertEquals("comment from a file", new ZipFile(new File(sub, "a.zip")).getComment());
    assertEquals(sub.getPath(), main.listViewer.curDir);
  }

  private static void profileMenu(GetArcNameActivity g, int item) {
    click(g, R.id.btnprofiles);
    popupItem(item);
  }

  private static boolean checked(Activity act, int id) {
    return ((CompoundButton) act.findViewById(id)).isChecked();
  }

  private static int method(Activity act) {
    return ((Spinner) act.findViewById(R.id.getarc_compressionspinner)).getSelectedItemPosition();
  }

  private static void saveProfile(GetArcNameActivity g, String name, boolean asDefault) {
    // The profile menu's add item opens a naming dialog; setdefault makes the new profile the one
    // loaded first.
    profileMenu(g, R.id.profmenu_add);
    Activity add = Host.startNext(g);
    type(add, R.id.profadd_name, name);
    if (asDefault)
      click(add, R.id.profadd_setdefault);
    click(add, R.id.btnok);
    Host.finished(g, add);
  }

  @Test
  public void profilesSavePickOrganizeAndSetFirstOptions() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    MainActivity main = Start.launch(dir.getPath());
    GetArcNameActivity g = options(main);
    click(g, R.id.getarc_format_zip);
    ((Spinner) g.findViewById(R.id.getarc_compressionspinner)).setSelection(0);
    saveProfile(g, "zip store", true);
    click(g, R.id.getarc_format_rar);
    ((Spinner) g.findViewById(R.id.getarc_compressionspinner)).setSelection(5);
    saveProfile(g, "rar best", false);
    // Loading "zip store" brings back ZIP and method 0 after format and method 5 were chosen.
    profileMenu(g, 1); // Sorted by name: "rar best", "zip store".
    assertTrue(checked(g, R.id.getarc_format_zip));
    assertEquals(0, method(g));
    click(g, R.id.btncancel);
    back(main, g);

    // The default profile gives the first options, also of Add to archive in the item menu.
    g = options(main);
    assertTrue(checked(g, R.id.getarc_format_zip));
    assertEquals(0, method(g));
    click(g, R.id.btncancel);
    back(main, g);
    // Row 1 is a.txt; Add to archive without the dialog also uses the default profile, so a.zip
    // holds a.txt stored.
    itemMenu(main, 1, R.id.menu_mainctx_add_archive);
    Host.runNext(main);
    assertEquals(CompressionMethod.STORE,
        new ZipFile(new File(dir, "a.zip")).getFileHeader("a.txt").getCompressionMethod());

    g = options(main);
    profileMenu(g, R.id.profmenu_organize);
    Activity org = Host.startNext(g);
    ListView list = org.findViewById(R.id.proforg_list);
    // Row 1, "zip store", carries the default label.
    assertEquals(StrF.st(R.string.default_profile),
        Start.text(list.getAdapter().getView(1, null, list), R.id.proflist_default));
    // Selects that row, then deletes it.
    list.performItemClick(null, 1, 0);
    click(org, R.id.btndelete);
    // Turned while the delete waits for OK: the deleted row stays away.
    Bundle state = new Bundle();
    ((ProfilesOrganize) org).onSaveInstanceState(state);
    // Rebuilds the activity from the saved state, as after a rotation.
    org = Robolectric.buildActivity(ProfilesOrganize.class, org.getIntent()).setup(state).get();
    list = org.findViewById(R.id.proforg_list);
    assertEquals(1, list.getAdapter().getCount());
    list.performItemClick(null, 0, 0);
    // The one row left, "rar best", becomes the default, and OK saves the changes.
    click(org, R.id.btnsetdefault);
    click(org, R.id.btnok);
    Host.finished(g, org);
    click(g, R.id.btncancel);
    back(main, g);
    g = options(main);
    // With the new default, the dialog opens with rar and method 5.
    assertTrue(checked(g, R.id.getarc_format_rar));
    assertEquals(5, method(g));
    click(g, R.id.btnprofiles);
    assertEquals(4, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
  }

  @Test
  public void pasteIntoOpenArchiveUpdatesIt() throws Exception {
    File dir = folder("src", "a.txt", "b.txt");
    // arc.zip starts with a.txt only.
    new ZipFile(new File(dir, "arc.zip")).addFile(new File(dir, "a.txt"));
    MainActivity main = Start.launch(dir.getPath());
    // Row 3 is b.txt after "..", arc.zip and a.txt; the archive is listed before the plain files.
    itemMenu(main, 3, R.id.menu_mainctx_copy); // b.txt
    tapRow(main, R.id.mainlist_list, "arc.zip");
    // Host.runNext runs the activity that opens the archive.
    Host.runNext(main);
    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_paste));
    // Runs each activity the paste starts, one after another, until none is waiting.
    while (shadowOf(main).peekNextStartedActivityForResult() != null)
      Host.runNext(main);
    assertEquals(List.of("a.txt", "b.txt"), names(new File(dir, "arc.zip")));
    List<String> rows = Start.rows(main);
    // Inside the archive the list is "..", a.txt, b.txt, so b.txt is at index 2.
    assertTrue(rows.toString(), rows.get(2).startsWith("b.txt"));
  }

  @Test
  public void proposedArchiveNames() throws Exception {
    File dir = folder("src", "notes.txt");
    new File(dir, "my.docs").mkdir();
    Host.prepare();
    // A folder keeps its whole name, dot included; a file loses its extension; "*" takes the
    // folder's name.
    String[][] cases = {{"my.docs", "my.docs.rar"}, {"notes.txt", "notes.rar"}, {"*", "src.rar"}};
    for (String[] c : cases) {
      Intent i = new Intent(App.ctx(), GetArcNameActivity.class)
          .putExtra("selnames", new String[] {dir + "/" + c[0]}).putExtra("destpath", dir.getPath());
      assertEquals(c[1], text(Robolectric.buildActivity(GetArcNameActivity.class, i).setup().get(),
          R.id.getarc_name));
    }
  }

  @Test
  public void addOptionRules() throws Exception {
    File dir = folder("src", "a.txt");
    MainActivity main = Start.launch(dir.getPath());
    // A name without extension gets the format's one and goes to the current folder; headers are
    // encrypted only with a password.
    Object[][] cases = {{"new", 1, "p", "YH", dir + "/new.zip", true},
        {"/x/new", 0, null, "YH", "/x/new.rar", false}, {"n.tar", 1, "p", "Y", dir + "/n.tar", false}};
    // "new" with format 1 becomes dir/new.zip; "/x/new" with format 0 keeps its folder and gets
    // .rar; "n.tar" keeps its own extension. Only the first, with a password and H in resstr,
    // encrypts headers; the third has a password but resstr "Y".
    for (Object[] c : cases) {
      Intent data = new Intent().putExtra("arcname", (String) c[0]).putExtra("arcfmt", (int) c[1])
          .putExtra("respsw", c[2] == null ? null : ((String) c[2]).toCharArray())
          .putExtra("resstr", (String) c[3]);
      // Turns the dialog's result extras into command data and starts the command, whose intent
      // carries them as cmddata.
      CmdAdd.doOptAdd(main, main.listViewer, data);
      RarJni.LibCmdData cmd =
          shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra("cmddata");
      assertEquals(c[4], cmd.arcName);
      assertEquals(c[5], cmd.encryptHeaders);
    }
  }

  @Test
  public void volumeSizeRules() throws Exception {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    EditText size = new EditText(act);
    Spinner unit = new Spinner(act);
    // A size typed without a unit takes the spinner's unit, MB after this fill.
    VolumeSize.fillVolItemList(act, unit); // MB
    // "10" is 10 × 1048576; "5M" is 5 × 1000000 but "5MB" 5 × 1048576; "7k" is 7 × 1024; "2 GB" is
    // 2^31 and "1 TB" 2^40; "12x", with an unknown suffix, gives 12 MB from the spinner.
    String[][] cases = {{"10", "10485760"}, {"5M", "5000000"}, {"5MB", "5242880"}, {"7k", "7168"},
        {"2 GB", "2147483648"}, {"12x", "12582912"}, {"1 TB", "1099511627776"}};
    for (String[] c : cases) {
      size.setText(c[0]);
      assertEquals(c[0], Long.parseLong(c[1]), VolumeSize.getVolSize(size, unit));
    }
    // 3 GB is shown as 3 with unit 3, while 1500 stays 1500 with unit 0.
    VolumeSize.setVolSizeValue(size, unit, 3L << 30);
    assertEquals("3 3", size.getText() + " " + unit.getSelectedItemPosition());
    VolumeSize.setVolSizeValue(size, unit, 1500);
    assertEquals("1500 0", size.getText() + " " + unit.getSelectedItemPosition());
    assertEquals("1 TB", VolumeSize.volSizeToString(1L << 40));
    // The saved list is newest first and free of repeats: saving 5 again moves it to the front, 0
    // is not stored, and of the nine distinct values only eight stay, so 1 is dropped.
    for (long v : new long[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 5, 0})
      VolumeSize.saveVolSize(v);
    assertEquals(List.of("5", "9", "8", "7", "6", "4", "3", "2"),
        SystemF.prefStringsRead(SystemF.getSharedPref(), VolumeSize.KEY_VOL_LIST));
  }

  @Test
  public void profileRules() {
    GetArcNameActivity.ArchivingOptions o = new GetArcNameActivity.ArchivingOptions();
    // Built-in values: format 0, method 3, mask yyyymmddhhmmss.
    ProfilesAdd.loadDefaultProfile(o); // Built-in options while there is no profile.
    assertEquals("0 3 yyyymmddhhmmss", o.arcFormat + " " + o.compMethod + " " + o.arcNameMask);
    o.arcFormat = 1;
    o.compMethod = 5;
    // "b" is saved as the default with method 5, then "a" with method 1.
    ProfilesAdd.saveProfile("b", true, o);
    o.compMethod = 1;
    ProfilesAdd.saveProfile("a", false, o);
    GetArcNameActivity.ArchivingOptions r = new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(r);
    assertEquals(5, r.compMethod);
    ProfilesAdd.LoadProfileById(0, r); // Menu ids follow the names' order.
    assertEquals(1, r.compMethod);
    // Id 2, beyond both names, gives method 3, the built-in value.
    ProfilesAdd.LoadProfileById(2, r);
    assertEquals(3, r.compMethod);

    SharedPreferences.Editor edit = SystemF.getSharedPref().edit();
    // Deletes the data of "b" and stores "a" as the only name; commit writes at once, so the next
    // load sees it.
    ProfilesAdd.DeleteProfileData(edit, "b");
    ProfilesAdd.saveProfNames(edit, new ArrayList<>(List.of("a")));
    edit.commit();
    ProfilesAdd.loadDefaultProfile(r); // The default is gone: built-in options again.
    assertEquals("0 3", r.arcFormat + " " + r.compMethod);
  }

  @Test
  public void dictionaryRangeFollowsFreeMemory() {
    // totalMem is set as megabytes times 1048576; each case checks minimum, maximum and default
    // dictionary in MB.
    ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
    GetArcAdvancedFragment.DictRange r = new GetArcAdvancedFragment.DictRange();
    // 3000 MB gives 8 to 256, default 32; with the flag set it gives 1 to 4, default 4; 300 MB
    // gives 1 to 8, default 4; 100 MB gives 1 to 2, default 2.
    Object[][] cases = {{3000, false, "8 256 32"}, {3000, true, "1 4 4"}, {300, false, "1 8 4"},
        {100, false, "1 2 2"}};
    for (Object[] c : cases) {
      mem.totalMem = (int) c[0] * 1024L * 1024;
      // The shadow hands this memory info to getDictRange.
      shadowOf(App.ctx().getSystemService(ActivityManager.class)).setMemoryInfo(mem);
      GetArcAdvancedFragment.getDictRange(r, (boolean) c[1]);
      assertEquals(c[2], r.minDictMB + " " + r.maxDictMB + " " + r.defaultDictSizeMB);
    }
  }
}
