package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Opening, extracting, testing and inspecting archives, as a user does them in the app. */
@RunWith(RobolectricTestRunner.class)
public class ExtractJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A ZIP of stored entries; a file entry holds "data of " and its name. */
  static File zip(File f, String... entries) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
      for (String name : entries) {
        byte[] data = name.endsWith("/") ? new byte[0] : ("data of " + name).getBytes();
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(data);
      }
    }
    return f;
  }

  /** A tar archive, gzipped if its name ends with ".gz", of one file name holding its name. */
  static File tar(File f, String name) throws Exception {
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(f.getName().endsWith(".gz")
        ? new GzipCompressorOutputStream(new FileOutputStream(f)) : new FileOutputStream(f))) {
      TarArchiveEntry entry = new TarArchiveEntry(name);
      entry.setSize(name.length());
      out.putArchiveEntry(entry);
      out.write(name.getBytes());
      out.closeArchiveEntry();
    }
    return f;
  }

  /** The ZIP f with the data of entry name changed, so that its checksum fails. */
  static File damage(File f, String name) throws Exception {
    byte[] b = Files.readAllBytes(f.toPath());
    b[new String(b, "ISO-8859-1").indexOf("data of " + name)] ^= 1;
    Files.write(f.toPath(), b);
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes());
  }

  /** Names the main list shows, without "..". */
  static List<String> names(MainActivity main) {
    List<String> names = new ArrayList<>();
    for (ListItem item : main.listViewer.fileList)
      if (!item.isDummy())
        names.add(item.name);
    return names;
  }

  static View row(ListView list, String name) {
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (((ListItem) list.getAdapter().getItem(i)).name.equals(name))
        return list.getAdapter().getView(i, null, list);
    throw new AssertionError(name + " not in the list");
  }

  static View row(MainActivity main, String name) {
    return row((ListView) main.findViewById(R.id.mainlist_list), name);
  }

  static int position(MainActivity main, String name) {
    return (Integer) row(main, name).findViewById(R.id.filelist_name).getTag();
  }

  /** Taps the row of the list; the rows carry their position in the name's tag. */
  static void tap(ListView list, String name) {
    View row = row(list, name);
    list.performItemClick(row, (Integer) row.findViewById(R.id.filelist_name).getTag(), 0);
  }

  static void tap(MainActivity main, String name) {
    tap((ListView) main.findViewById(R.id.mainlist_list), name);
  }

  /** Ticks the check box of the row. */
  static void select(MainActivity main, String name) {
    row(main, name).findViewById(R.id.filelist_checkbox).performClick();
  }

  /** Long taps the row and chooses item in the menu that opens. */
  static void itemMenu(MainActivity main, String name, int item) {
    ListView list = main.findViewById(R.id.mainlist_list);
    list.getOnItemLongClickListener().onItemLongClick(list, row(main, name), position(main, name), 0);
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(popup.getMenu().findItem(item).isVisible());
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
  }

  static void menu(MainActivity main, int item) {
    main.onOptionsItemSelected(new RoboMenuItem(item));
  }

  static void altKey(MainActivity main, int key) {
    main.onKeyUp(key, new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, KeyEvent.META_ALT_ON));
  }

  static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  static String shown(Activity a, int id) {
    return Start.text(a.getWindow().getDecorView(), id);
  }

  /** Clicks the button that shows the text of res (the layout gives some buttons no id). */
  static void press(Activity a, int res) {
    List<View> views = new ArrayList<>(List.of(a.getWindow().getDecorView()));
    for (int i = 0; i < views.size(); i++) {
      View v = views.get(i);
      if (v instanceof android.widget.Button
          && ((android.widget.Button) v).getText().toString().equals(a.getString(res))) {
        v.performClick();
        return;
      }
      for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++)
        views.add(((ViewGroup) v).getChildAt(c));
    }
    throw new AssertionError("no button " + a.getString(res));
  }

  /** An activity started for a result, and the request code the result goes back under. */
  static final class Child {
    final Activity parent, activity;
    final int requestCode;

    Child(Activity parent, Activity activity, int requestCode) {
      this.parent = parent;
      this.activity = activity;
      this.requestCode = requestCode;
    }
  }

  /**
   * Brings up the next activity started, by parent or by its worker thread. The host's list of
   * started activities is shared, so it is taken off the list here, and close hands the result
   * back under its request code.
   */
  static Child next(Activity parent) {
    Host.idleUntil(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
    try {
      Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName())
          .asSubclass(Activity.class);
      return new Child(parent, Robolectric.buildActivity(cls, started.intent).setup().get(),
          started.requestCode);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits until the child finishes and hands its result to its parent. */
  static void close(Child c) {
    Host.idleUntil(c.activity::isFinishing);
    if (c.requestCode >= 0)
      shadowOf(c.parent).callOnActivityResult(c.requestCode, shadowOf(c.activity).getResultCode(),
          shadowOf(c.activity).getResultIntent());
    Host.idleUntil(() -> true);
  }

  /**
   * Waits until the BackgroundCommand cmd is done, closes it if it stays open to show messages
   * and hands its result back. Returns the messages and the error count it showed.
   */
  static List<String> finish(Child cmd) {
    BackgroundCommand bc = (BackgroundCommand) cmd.activity;
    Host.idleUntil(() -> ((BackgroundFragment) bc.getSupportFragmentManager()
        .findFragmentByTag("BckTask")).isDone());
    Host.idleUntil(() -> true);
    ListView list = bc.findViewById(R.id.bckcmd_msglist);
    List<String> messages = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      messages.add(list.getAdapter().getItem(i).toString());
    if (!messages.isEmpty())
      messages.add(shown(bc, R.id.bckcmd_errcount));
    if (!bc.isFinishing())
      bc.findViewById(R.id.btncancel).performClick();
    close(cmd);
    return messages;
  }

  /** Taps an archive and lets BackgroundCommand read it. */
  static void open(MainActivity main, String name) {
    tap(main, name);
    assertEquals(List.of(), finish(next(main)));
    assertTrue(main.listViewer.arcMode);
  }

  @Test
  public void tapOpensArchiveAndBackLeavesIt() throws Exception {
    File dir = tmp.newFolder("d");
    File arc = zip(new File(dir, "a.zip"), "top.txt", "sub/", "sub/deep/x.txt");
    File rar = new File(dir, "r.rar"); // Format 0, which the engine's stand-in cannot read.
    Files.write(rar.toPath(), "Rar!\u001a\u0007\u0001\u0000".getBytes("ISO-8859-1"));
    MainActivity main = Start.launch(dir.getPath());

    tap(main, "a.zip");
    Child reading = next(main);
    assertEquals(main.getString(R.string.reading_archive), reading.activity.getTitle().toString());
    finish(reading);
    assertEquals(List.of("sub", "top.txt"), names(main));
    tap(main, "sub");
    assertEquals(List.of("deep"), names(main));
    tap(main, "..");
    assertEquals(List.of("sub", "top.txt"), names(main));

    main.onBackPressed(); // Back to sub, where ".." came from, then out of the archive.
    main.onBackPressed();
    main.onBackPressed();
    assertFalse(main.listViewer.arcMode);
    assertEquals(List.of("a.zip", "r.rar"), names(main));
    assertEquals(List.of(arc.getPath()),
        SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory"));

    tap(main, "r.rar");
    assertEquals(String.format(main.getString(R.string.error_not_supported), rar.getPath()),
        finish(next(main)).get(0));
    assertFalse(main.listViewer.arcMode);
  }

  @Test
  public void menuExtractsSelectedArchivesEachToItsSubfolder() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "top.txt", "sub/", "sub/in.txt");
    tar(new File(dir, "t.tar.gz"), "t.txt");
    write(new File(dir, "note.txt"), "not an archive");
    MainActivity main = Start.launch(dir.getPath());

    menu(main, R.id.maincmd_extract); // Nothing selected: the archives of the folder are.
    Child options = next(main);
    type(options.activity, R.id.getextr_destpath, "out"); // Relative to the archives' folder.
    options.activity.findViewById(R.id.getextr_arctosubfolders).performClick();
    options.activity.findViewById(R.id.btnok).performClick();
    close(options);
    assertEquals(List.of(), finish(next(main)));

    File out = new File(dir, "out");
    assertEquals("data of sub/in.txt", read(new File(out, "a/sub/in.txt")));
    assertEquals("t.txt", read(new File(out, "t/t.txt"))); // "t.tar.gz" loses both extensions.
    assertEquals(out.getPath(), main.listViewer.curDir);
    assertEquals(List.of("a", "t"), names(main));
  }

  @Test
  public void itemMenuExtractsToArchiveFolderHereOrWithOptions() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "top.txt");
    MainActivity main = Start.launch(dir.getPath());

    itemMenu(main, "a.zip", R.id.menu_mainctx_extr_folder);
    assertEquals(List.of(), finish(next(main)));
    assertEquals("data of top.txt", read(new File(dir, "a/top.txt")));
    assertEquals(new File(dir, "a").getPath(), main.listViewer.curDir);

    main.onBackPressed();
    itemMenu(main, "a.zip", R.id.menu_mainctx_extr_here);
    assertEquals(List.of(), finish(next(main)));
    assertEquals("data of top.txt", read(new File(dir, "top.txt")));

    write(new File(dir, "a/top.txt"), "old");
    itemMenu(main, "a.zip", R.id.menu_mainctx_extr_options);
    Child options = next(main);
    assertEquals(new File(dir, "a").getPath(), shown(options.activity, R.id.getextr_destpath));
    options.activity.findViewById(R.id.getextr_overwrite_all).performClick();
    options.activity.findViewById(R.id.btnok).performClick();
    close(options);
    assertEquals(List.of(), finish(next(main))); // Overwrites without asking.
    assertEquals("data of top.txt", read(new File(dir, "a/top.txt")));
  }

  @Test
  public void altEExtractsItemsSelectedInArchiveWithChosenOptions() throws Exception {
    File dir = tmp.newFolder("d"), def = tmp.newFolder("def");
    SystemF.getSharedPref().edit().putString("prefs_def_extr_folder", def.getPath()).apply();
    zip(new File(dir, "a.zip"), "top.txt", "sub/", "sub/in.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    select(main, "sub");
    altKey(main, KeyEvent.KEYCODE_E);
    Child options = next(main);
    press(options.activity, R.string.proposed_paths);
    Child paths = next(options.activity);
    LinearLayout items = paths.activity.findViewById(R.id.popuplist_linearlayout);
    assertEquals(new File(def, "a").getPath(), ((TextView) items.getChildAt(0)).getText().toString());
    items.getChildAt(1).performClick(); // The default folder itself.
    close(paths);
    assertEquals(def.getPath(), shown(options.activity, R.id.getextr_destpath));
    options.activity.findViewById(R.id.getextr_nopath).performClick();
    options.activity.findViewById(R.id.btnsave).performClick();
    options.activity.findViewById(R.id.btnok).performClick();
    close(options);
    assertEquals(List.of(), finish(next(main)));
    assertEquals("data of sub/in.txt", read(new File(def, "in.txt")));
    assertFalse(new File(def, "top.txt").exists());
    assertEquals(def.getPath(), main.listViewer.curDir);

    // The next dialog keeps the saved options and offers the used folder, and Browse picks one.
    main.onBackPressed(); // Back into the archive, which is read again.
    assertEquals(List.of(), finish(next(main)));
    altKey(main, KeyEvent.KEYCODE_E);
    options = next(main);
    assertTrue(((CheckBox) options.activity.findViewById(R.id.getextr_nopath)).isChecked());
    press(options.activity, R.string.layout_btn_browse);
    Child browse = next(options.activity);
    assertEquals(dir.getPath(), shown(browse.activity, R.id.browse_selectedname)); // d/a is not there.
    browse.activity.findViewById(R.id.btnok).performClick();
    close(browse);
    assertEquals(dir.getPath(), shown(options.activity, R.id.getextr_destpath));
    press(options.activity, R.string.proposed_paths);
    paths = next(options.activity);
    items = paths.activity.findViewById(R.id.popuplist_linearlayout);
    assertEquals(def.getPath(), ((TextView) items.getChildAt(0)).getText().toString());
    items.getChildAt(0).performClick();
    close(paths);
    options.activity.findViewById(R.id.btncancel).performClick();
    close(options);
  }

  @Test
  public void existingFilesAskReplace() throws Exception {
    File dir = tmp.newFolder("d"), a = new File(dir, "a");
    zip(new File(dir, "a.zip"), "1", "2", "3", "4", "5");
    a.mkdir();
    for (String name : new String[] {"1", "2", "3", "4", "5"})
      write(new File(a, name), "old");
    MainActivity main = Start.launch(dir.getPath());

    itemMenu(main, "a.zip", R.id.menu_mainctx_extr_folder);
    Child cmd = next(main);
    Child ask = next(cmd.activity);
    assertEquals(new File(a, "1").getPath(), shown(ask.activity, R.id.askreplace_filename1));
    ask.activity.findViewById(R.id.btnreplace).performClick();
    close(ask);
    ask = next(cmd.activity);
    ask.activity.findViewById(R.id.btnskip).performClick();
    close(ask);
    ask = next(cmd.activity);
    type(ask.activity, R.id.askreplace_filename2, "three");
    ask.activity.findViewById(R.id.askreplace_rename).performClick();
    close(ask);
    ask = next(cmd.activity);
    ask.activity.findViewById(R.id.btnreplaceall).performClick(); // 4, and 5 without asking.
    close(ask);
    assertEquals(List.of(), finish(cmd));
    assertEquals(List.of("data of 1", "old", "old", "data of 3", "data of 4", "data of 5"),
        List.of(read(new File(a, "1")), read(new File(a, "2")), read(new File(a, "3")),
            read(new File(a, "three")), read(new File(a, "4")), read(new File(a, "5"))));

    main.onBackPressed();
    itemMenu(main, "a.zip", R.id.menu_mainctx_extr_folder);
    cmd = next(main);
    ask = next(cmd.activity);
    ask.activity.findViewById(R.id.askreplace_renameauto).performClick(); // For all of them.
    close(ask);
    assertEquals(List.of(), finish(cmd));
    assertEquals("data of 5", read(new File(a, "5(1)")));
    assertEquals(11, a.list().length);
  }

  // A 7z archive with encrypted headers, password "pw", holding secret.txt ("hidden text").
  private static final String ENCRYPTED_7Z = "N3q8ryccAAQyNj2+kAAAAAAAAAAvAAAAAAAAAFxJICALu4cvkMyp"
      + "hCrPyWGUidh2OcVpSHd9fUo4aBB+dcEuV5Nrtkz/p274qKSMC7OZ32FQipmdclvMhA9S4gBVSUKQMu4GwAamuhA6a"
      + "+KjOt1sg0H6IIV7xpUpyE5GyHYqyyFG5q/H1gIaCCnUGw08kYVI7pAzB9HatiGEdsAcb8EVM3Wn+UABE/+fUJ39SRo"
      + "/MosXBhABCYCAAAcLAQABJAbxBwESUw9qJNBoaOJku53Gu6oRpug1DHIKAU1vpTkAAA==";

  /** Taps the archive and answers the password dialog; returns the reading's messages. */
  private static List<String> openWithPassword(MainActivity main, String name, String password) {
    tap(main, name);
    Child cmd = next(main);
    Child ask = next(cmd.activity);
    assertTrue(shown(ask.activity, R.id.getpsw_info).endsWith(name));
    type(ask.activity, R.id.getpsw_edit, password);
    ask.activity.findViewById(R.id.btnok).performClick();
    close(ask);
    return finish(cmd);
  }

  @Test
  public void encryptedArchiveAsksPasswordKeptForAMinute() throws Exception {
    File dir = tmp.newFolder("d"), arc = new File(dir, "enc.7z");
    Files.write(arc.toPath(), Base64.getDecoder().decode(ENCRYPTED_7Z));
    PasswordCache.getInstance().reset(); // As the app leaves it when it closes.
    MainActivity main = Start.launch(dir.getPath());

    assertEquals(List.of(String.format(main.getString(R.string.error_bad_psw), arc.getPath()),
        String.format(main.getString(R.string.total_errors), 1)), openWithPassword(main, "enc.7z", "no"));
    assertFalse(main.listViewer.arcMode);

    ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // The wrong one is forgotten.
    assertEquals(List.of(), openWithPassword(main, "enc.7z", "pw"));
    assertEquals(List.of("secret.txt"), names(main));
    menu(main, R.id.maincmd_extract);
    Child options = next(main);
    options.activity.findViewById(R.id.btnok).performClick();
    close(options);
    assertEquals(List.of(), finish(next(main))); // No password dialog within the minute.
    assertEquals("hidden text", read(new File(dir, "enc/secret.txt")));
  }

  @Test
  public void testReportsSuccessOrTheErrors() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "top.txt");
    damage(zip(new File(dir, "bad.zip"), "top.txt", "two.txt"), "two.txt");
    MainActivity main = Start.launch(dir.getPath());

    select(main, "a.zip");
    menu(main, R.id.maincmd_test);
    Child cmd = next(main);
    Child box = next(cmd.activity);
    assertEquals(main.getString(R.string.test_finished), box.activity.getTitle().toString());
    assertTrue(shown(box.activity, R.id.messagebox_info).startsWith(main.getString(R.string.test_success)));
    box.activity.findViewById(R.id.btnok).performClick();
    close(box);
    assertEquals(List.of(), finish(cmd));

    select(main, "bad.zip"); // a.zip stays selected: only a selection the app made is undone.
    menu(main, R.id.maincmd_test);
    List<String> messages = finish(next(main));
    assertTrue(messages.toString(),
        messages.contains(String.format(main.getString(R.string.error_checksum), "two.txt")));
    assertEquals(String.format(main.getString(R.string.total_errors), 1), messages.get(messages.size() - 1));
  }

  @Test
  public void infoShowsArchivePropertiesAndComment() throws Exception {
    File dir = tmp.newFolder("d"), arc = zip(new File(dir, "a.zip"), "top.txt", "sub/", "sub/in.txt");
    new net.lingala.zip4j.ZipFile(arc).setComment("first line\nsecond line");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    menu(main, R.id.maincmd_info);
    Child info = next(main);
    assertEquals(List.of(), finish(next(info.activity))); // Reads the comment.
    assertEquals(List.of("ZIP", "2", "1", "33", "33", main.getString(R.string.absent), "first line\nsecond line"),
        List.of(shown(info.activity, R.id.info_arc_type), shown(info.activity, R.id.info_file_count),
            shown(info.activity, R.id.info_folder_count), shown(info.activity, R.id.info_total_size),
            shown(info.activity, R.id.info_packed_size),
            shown(info.activity, R.id.info_encrypted_files), shown(info.activity, R.id.info_arc_comment_text)));
    info.activity.findViewById(R.id.info_comment_add).performClick();
    Child comment = next(info.activity);
    assertEquals("first line\nsecond line", shown(comment.activity, R.id.info_comment_text));
    comment.activity.findViewById(R.id.btnsave).performClick(); // Unchanged: nothing to write.
    close(comment);
    assertNull(shadowOf(info.activity).peekNextStartedActivityForResult());
  }

  /** Names of the engine's temporary volume folders. */
  private static List<String> volumeLinks() {
    List<String> names = new ArrayList<>();
    for (String n : new File(System.getProperty("java.io.tmpdir")).list())
      if (n.startsWith("volumes"))
        names.add(n);
    return names;
  }

  @Test
  public void missingVolumeIsReadFromTheFileTheUserGivesOrCancelled() throws Exception {
    File dir = tmp.newFolder("d"), big = new File(dir, "big.bin"), small = new File(dir, "small.txt");
    File arc = new File(dir, "v.zip"), out = new File(tmp.getRoot(), "out");
    byte[] data = new byte[150000];
    new Random(1).nextBytes(data);
    Files.write(big.toPath(), data);
    write(small, "small");
    new net.lingala.zip4j.ZipFile(arc).createSplitZipFile(List.of(big, small),
        new net.lingala.zip4j.model.ZipParameters(), true, 65536);
    File volume = new File(dir, "v.z01"), away = new File(tmp.newFolder("elsewhere"), "v.z01");
    assertTrue(volume.renameTo(away));
    List<String> links = volumeLinks();
    MainActivity main = Start.launch(arc.getPath());

    for (boolean cancel : new boolean[] {true, false}) {
      menu(main, R.id.maincmd_extract);
      Child options = next(main);
      type(options.activity, R.id.getextr_destpath, out.getPath());
      options.activity.findViewById(R.id.btnok).performClick();
      close(options);
      Child cmd = next(main);
      Child ask = next(cmd.activity);
      assertEquals(volume.getPath(), shown(ask.activity, R.id.asknextvol_name));
      if (cancel) {
        ask.activity.findViewById(R.id.btncancel).performClick();
        close(ask);
        assertEquals(List.of("Volume " + volume + " is missing", "Total errors: 1"), finish(cmd));
        assertFalse(new File(out, "big.bin").exists());
      } else {
        type(ask.activity, R.id.asknextvol_name, away.getPath()); // The user finds it elsewhere.
        ask.activity.findViewById(R.id.btnok).performClick();
        close(ask);
        assertEquals(List.of(), finish(cmd));
      }
    }
    assertArrayEquals(data, Files.readAllBytes(new File(out, "big.bin").toPath()));
    assertEquals("small", read(new File(out, "small.txt")));
    assertTrue(away.exists());
    assertFalse(volume.exists());
    assertEquals(links, volumeLinks());
  }

  @Test
  public void archiveListingShowsEachFolderOnce() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "x.txt", "a/b/c.txt", "a/b/d.txt", "a/e.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    assertEquals(List.of("a", "x.txt"), names(main)); // Folders without entries of their own.
    tap(main, "a");
    assertEquals(List.of("b", "e.txt"), names(main));
    tap(main, "b");
    assertEquals(List.of("c.txt", "d.txt"), names(main));
  }

  @Test
  public void extractionKeepsBrokenFilesOnlyWhenAsked() throws Exception {
    File dir = tmp.newFolder("d");
    damage(zip(new File(dir, "a.zip"), "top.txt"), "top.txt");
    MainActivity main = Start.launch(dir.getPath());

    for (boolean keep : new boolean[] {false, true}) {
      menu(main, R.id.maincmd_extract);
      Child options = next(main);
      ((CheckBox) options.activity.findViewById(R.id.getextr_keepbroken)).setChecked(keep);
      options.activity.findViewById(R.id.btnok).performClick();
      close(options);
      List<String> messages = finish(next(main));
      assertTrue(messages.toString(),
          messages.contains(String.format(main.getString(R.string.error_checksum), "top.txt")));
      assertEquals(keep, new File(dir, "a/top.txt").exists());
      main.onBackPressed();
    }
  }

  @Test
  public void proposedDestinationFollowsTheArchiveName() throws Exception {
    File dir = tmp.newFolder("d");
    write(new File(dir, "b"), "a file where the folder would go");
    MainActivity main = Start.launch(dir.getPath());
    String d = dir.getPath() + "/";

    assertEquals(d + "set", CmdExtract.proposeDestPath(main, d + "set.part1.rar", null, false, true).path);
    assertEquals(d + "t", CmdExtract.proposeDestPath(main, d + "t.tar.gz", null, false, true).path);
    assertEquals(d + "b~1", CmdExtract.proposeDestPath(main, d + "b.zip", null, false, true).path);
    assertEquals(dir.getPath(), CmdExtract.proposeDestPath(main, d + "b.zip", null, false, false).path);
    SystemF.getSharedPref().edit().putString("prefs_def_extr_folder", "/def")
        .putString("prefs_def_extr_mode", "Always").apply();
    assertEquals("/def/b", CmdExtract.proposeDestPath(main, d + "b.zip", null, false, true).path);
  }

  @Test
  public void onlyFirstVolumesAndArchivesInFoldersAreExtracted() throws Exception {
    File dir = tmp.newFolder("d"), sub = new File(dir, "sub");
    sub.mkdir();
    write(new File(sub, "z.zip"), "");
    write(new File(sub, "q.txt"), "");
    MainActivity main = Start.launch(dir.getPath());
    String d = dir.getPath() + "/";

    CmdExtract.doOptExtract(main, "", "", new String[] {d + "s.part1.rar", d + "s.part2.rar",
        d + "s.r00", d + "x.7z.002", sub.getPath()}, new Intent().putExtra("destpath", d));
    RarJni.LibCmdData data =
        shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra("cmddata");
    assertArrayEquals(new String[] {d + "s.part1.rar", d + "sub/z.zip"}, data.fileNames);
  }

  @Test
  public void passwordCacheMatchesTheSameFileOrTheRememberedPassword() throws Exception {
    File arc = tmp.newFile("p.zip"), other = tmp.newFile("q.zip");
    PasswordCache cache = PasswordCache.getInstance();
    cache.reset();
    try {
      cache.addPassword(arc.getPath(), "pw".toCharArray(), PasswordCache.DEFAULT_TIME_TO_EXPIRE);
      assertArrayEquals("pw".toCharArray(), cache.getPassword(arc.getPath()));
      assertNull(cache.getPassword(other.getPath()));
      write(arc, "changed"); // Another file under the same name.
      assertNull(cache.getPassword(arc.getPath()));

      cache.remember("all".toCharArray(), 2); // Minutes, counted from the last use.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
      assertArrayEquals("all".toCharArray(), cache.getPassword(other.getPath()));
      ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
      assertNull(cache.getPassword(other.getPath()));
    } finally {
      cache.reset(); // The cache outlives the test.
    }
  }
}
