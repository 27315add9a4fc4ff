/*
 * Robolectric tests that drive MainActivity's file jobs through its options menu, context popup,
 * hardware keys and dialog screens, then check both the files under a temporary folder and the
 * names the list shows. Each test builds a fresh start folder with start() and works through Host:
 * a dialog screen is started and answered first, and only after Host.runNext runs the resulting
 * job do the disk checks hold. The last test drives InfoFiles on named pipes, so the test feeds
 * each checksum pass its bytes and controls when it reaches each file.
 */
package com.ralnevex.rar;

import static com.ralnevex.rar.BrowseJobsTest.back;
import static com.ralnevex.rar.BrowseJobsTest.check;
import static com.ralnevex.rar.BrowseJobsTest.idle;
import static com.ralnevex.rar.BrowseJobsTest.key;
import static com.ralnevex.rar.BrowseJobsTest.names;
import static com.ralnevex.rar.BrowseJobsTest.popup;
import static com.ralnevex.rar.BrowseJobsTest.press;
import static com.ralnevex.rar.BrowseJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** File jobs of the main list: delete, rename, new folder, copy and move, info, send. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Start folder of the current test, set by start() and used to build expected paths.
   */
  File dir;

  MainActivity start() throws Exception {
    // Adds sub/deep/d.txt with 7 zero bytes to whatever BrowseJobsTest.start creates; the info
    // test's counts of 1 file, 2 folders (sub and deep) and 7 bytes come from this.
    dir = new File(tmp.getRoot(), "start");
    new File(dir, "sub/deep").mkdirs();
    Files.write(new File(dir, "sub/deep/d.txt").toPath(), new byte[7]);
    return BrowseJobsTest.start(dir);
  }

  static void menu(MainActivity main, int id) {
    // Calls the handler directly with a fake item, so no menu has to be shown; idle() then lets
    // any work it posted run.
    main.onOptionsItemSelected(new RoboMenuItem(id));
    idle();
  }

  static String text(Activity act, int id) {
    return Start.text(act.getWindow().getDecorView(), id);
  }

  /** Shows the next dialog that parent started, taps one of its buttons, returns the dialog. */
  static Activity answer(Activity parent, int button) {
    Activity child = Host.startNext(parent);
    child.findViewById(button).performClick();
    Host.finished(parent, child);
    return child;
  }

  /**
   * Decodes with the platform default charset, which is enough for the short ASCII contents these
   * tests compare.
   */
  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()));
  }

  static String clip() {
    return App.ctx().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
  }

  @Test
  public void deleteFromMenuItemMenuAndDelKey() throws Exception {
    MainActivity main = start();
    check(main, "a.txt");
    check(main, "sub");
    menu(main, R.id.maincmd_delete);
    // Two checked items give the count form of the question; a single item from the popup gives
    // the full path instead, as checked below.
    assertEquals("Delete 2 selected items?", text(answer(main, R.id.btnyes), R.id.messagebox_info));
    // Answering Yes only queues the delete job; the files are still on disk until it runs.
    Host.runNext(main);
    assertFalse(new File(dir, "a.txt").exists());
    assertFalse(new File(dir, "sub").exists());
    // Deleting sub also removes its nested deep folder and d.txt, since it no longer exists.
    assertEquals(Arrays.asList("..", "b.zip", "c.txt"), names(main));

    press(main, "c.txt");
    popup(R.id.menu_mainctx_delete);
    assertEquals("Delete " + dir + "/c.txt?", text(answer(main, R.id.btnyes), R.id.messagebox_info));
    Host.runNext(main);

    check(main, "b.zip");
    // Forward-Del acts on key up with no meta state and asks the same Yes/No question as the menu.
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL, 0);
    idle();
    answer(main, R.id.btnyes);
    Host.runNext(main);
    assertEquals(Arrays.asList(".."), names(main));
    // Only ".." is left, and the folder itself is empty on disk.
    assertEquals(0, dir.list().length);
  }

  @Test
  public void renameAndNewFolderRefuseEmptyAndExistingNames() throws Exception {
    MainActivity main = start();
    press(main, "c.txt");
    popup(R.id.menu_mainctx_rename);
    Activity rename = Host.startNext(main);
    EditText name = rename.findViewById(R.id.getstring_string);
    assertEquals("c.txt", name.getText().toString());
    name.setText("");
    // An empty name disables OK, so no empty rename can be confirmed.
    assertFalse(rename.findViewById(R.id.btnok).isEnabled());
    name.setText("a.txt");
    rename.findViewById(R.id.btnok).performClick();
    assertEquals(dir + "/a.txt already exists. Replace it?", text(answer(rename, R.id.btnno), R.id.messagebox_info));
    // Answering No to the replace question leaves the rename dialog open for another name.
    assertFalse(rename.isFinishing());
    name.setText("C.TXT");
    rename.findViewById(R.id.btnok).performClick();
    // Renaming c.txt to C.TXT differs only in case and no file of that name exists, so it goes
    // through without a question.
    Host.finished(main, rename);
    assertTrue(Arrays.asList(dir.list()).contains("C.TXT"));
    assertFalse(Arrays.asList(dir.list()).contains("c.txt"));
    assertTrue(names(main).contains("C.TXT"));

    // A case-only rename onto another file of that name asks too: No keeps both, Yes replaces it.
    Files.write(new File(dir, "c.txt").toPath(), "other".getBytes());
    press(main, "C.TXT");
    popup(R.id.menu_mainctx_rename);
    rename = Host.startNext(main);
    name = rename.findViewById(R.id.getstring_string);
    name.setText("c.txt");
    rename.findViewById(R.id.btnok).performClick();
    assertEquals(dir + "/c.txt already exists. Replace it?", text(answer(rename, R.id.btnno), R.id.messagebox_info));
    assertEquals("other", read(new File(dir, "c.txt")));
    assertEquals(1000, new File(dir, "C.TXT").length());
    // No keeps both files: a.txt, b.zip, sub, C.TXT and the new c.txt make five entries.
    assertEquals(5, dir.list().length);
    rename.findViewById(R.id.btnok).performClick();
    answer(rename, R.id.btnyes);
    Host.finished(main, rename);
    // After Yes, c.txt holds the 1000 bytes that C.TXT held, and the "other" file is gone.
    assertEquals(1000, new File(dir, "c.txt").length());
    assertFalse(Arrays.asList(dir.list()).contains("C.TXT"));

    press(main, "a.txt");
    popup(R.id.menu_mainctx_new_folder);
    Activity folder = Host.startNext(main);
    name = folder.findViewById(R.id.getstring_string);
    assertEquals("New folder", name.getText().toString());
    name.setText("");
    assertFalse(folder.findViewById(R.id.btnok).isEnabled());
    name.setText("sub");
    folder.findViewById(R.id.btnok).performClick();
    Host.finished(main, folder);
    // The existing-folder error comes as a separate dialog on main after the name dialog has
    // finished.
    assertEquals("Folder " + dir + "/sub already exists", text(answer(main, R.id.btnok), R.id.messagebox_info));

    press(main, "a.txt");
    popup(R.id.menu_mainctx_new_folder);
    answer(main, R.id.btnok);
    assertTrue(new File(dir, "New folder").isDirectory());
    // The new folder is listed right after "..".
    assertEquals("New folder", names(main).get(1));
  }

  @Test
  public void copyCutAndPasteWithToolbarAskAndArchive() throws Exception {
    MainActivity main = start();
    Menu bar = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    check(main, "a.txt");
    // Ctrl+C acts on key up; it fills the clipboard and swaps the toolbar to its paste state,
    // hiding Delete.
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
    idle();
    assertTrue(bar.findItem(R.id.maincmd_paste).isVisible());
    assertFalse(bar.findItem(R.id.maincmd_delete).isVisible());
    assertEquals("Paste\n\na.txt", bar.findItem(R.id.maincmd_paste).getTitle().toString());
    // Tapping a folder opens it, so the paste target is sub.
    tap(main, "sub");
    menu(main, R.id.maincmd_paste);
    Host.runNext(main);
    assertEquals("hello", read(new File(dir, "sub/a.txt")));
    assertTrue(new File(dir, "a.txt").exists());
    assertFalse(bar.findItem(R.id.maincmd_paste).isVisible());
    assertTrue(names(main).contains("a.txt"));

    // Pasting again over the copy asks; Replace overwrites it.
    Files.write(new File(dir, "a.txt").toPath(), "new".getBytes());
    // The clipboard still holds a.txt after the first paste, so Ctrl+V copies it into sub again,
    // where it now clashes with the earlier copy.
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
    idle();
    Activity copy = Host.startNext(main);
    // The copy screen runs the job in the background and starts the ask-replace dialog only when
    // it reaches the clash, so the test waits for that start before answering.
    Host.idleUntil(() -> shadowOf(copy).peekNextStartedActivityForResult() != null);
    assertEquals(dir + "/sub/a.txt", text(answer(copy, R.id.btnreplace), R.id.askreplace_filename1));
    Host.idleUntil(copy::isFinishing);
    Host.finished(main, copy);
    // Replace wrote the new contents of a.txt over sub/a.txt.
    assertEquals("new", read(new File(dir, "sub/a.txt")));

    back(main);
    press(main, "c.txt");
    popup(R.id.menu_mainctx_cut);
    assertEquals("Cut & Paste\n\nc.txt", bar.findItem(R.id.maincmd_paste).getTitle().toString());
    tap(main, "sub");
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
    Host.runNext(main);
    assertFalse(new File(dir, "c.txt").exists());
    assertEquals(1000, new File(dir, "sub/c.txt").length());
    // A cut is used up by its paste, so the clipboard is empty afterwards, unlike after a copy.
    assertTrue(Clipboard.getInstance().isEmpty());

    // Items copied out of a ZIP are extracted by Paste; Close hides the paste toolbar.
    back(main);
    tap(main, "b.zip");
    // Opening b.zip runs as a job; after it the list shows the archive's entries.
    Host.runNext(main);
    press(main, "in.txt");
    popup(R.id.menu_mainctx_copy);
    back(main);
    tap(main, "sub");
    menu(main, R.id.maincmd_paste);
    Host.runNext(main);
    // The entry copied inside the archive is extracted into sub by an ordinary Paste.
    assertEquals("zipped", read(new File(dir, "sub/in.txt")));
    check(main, "in.txt");
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
    idle();
    assertTrue(bar.findItem(R.id.maincmd_paste).isVisible());
    menu(main, R.id.maincmd_close_paste);
    assertFalse(bar.findItem(R.id.maincmd_paste).isVisible());
  }

  @Test
  public void pasteNumbersACopyInPlaceAndRefusesAFolderIntoItself() throws Exception {
    MainActivity main = start();
    check(main, "a.txt");
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
    menu(main, R.id.maincmd_paste);
    Host.runNext(main);
    // Pasting into the folder the item came from keeps the original and numbers the copy: a.txt
    // becomes a1.txt.
    assertEquals("hello", read(new File(dir, "a1.txt")));

    check(main, "sub");
    key(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
    tap(main, "sub");
    menu(main, R.id.maincmd_paste);
    Activity copy = Host.startNext(main);
    ListView messages = copy.findViewById(R.id.bckcmd_msglist);
    // The refusal is reported as a message on the copy screen, which appears asynchronously.
    Host.idleUntil(() -> messages.getAdapter().getCount() > 0);
    assertEquals("Cannot copy sub into itself", messages.getAdapter().getItem(0));
    // Nothing was copied: sub still holds only deep.
    assertEquals(Arrays.asList("deep"), Arrays.asList(new File(dir, "sub").list()));

    Clipboard.getInstance().addNames(null, null, new String[] {"/1", "/2", "/3", "/4", "/5", "/6"}, false);
    // With six names the title lists the first three, then the count of skipped names (4 and 5
    // give 2), then the last one.
    assertEquals("Paste\n\n1\n2\n3\n... (2)\n6", Clipboard.getInstance().getPasteTitle());
  }

  @Test
  public void infoCountsHashesAndCopiesAndSendHandsFilesOn() throws Exception {
    MainActivity main = start();
    check(main, "sub");
    menu(main, R.id.maincmd_info);
    Activity info = Host.startNext(main);
    assertEquals("sub", info.getTitle().toString());
    assertEquals(dir + "/sub", text(info, R.id.info_file_pathname));
    // Counting runs in the background; the file count field stays empty until it is done.
    Host.idleUntil(() -> !text(info, R.id.info_file_count).isEmpty());
    assertEquals("1 2 7", text(info, R.id.info_file_count) + " " + text(info, R.id.info_folder_count)
        + " " + text(info, R.id.info_total_size));
    info.findViewById(R.id.info_md5).performClick();
    Host.idleUntil(() -> info.findViewById(R.id.info_copy).isEnabled());
    info.findViewById(R.id.info_copy).performClick();
    // Each hash line gives the hash, two spaces and the path relative to the selection's folder,
    // one line per file; here only d.txt.
    assertEquals("d310a40483f9399dd7ed1712e0fdd702  sub/deep/d.txt\n", clip());
    BrowseJobsTest.button(info.getWindow().getDecorView(), "Copy names").performClick();
    // "Copy names" puts the full path of the selection on the clipboard.
    assertEquals(dir + "/sub", clip());
    info.findViewById(R.id.btnclose).performClick();
    Host.finished(main, info);

    check(main, "a.txt");
    check(main, "c.txt");
    check(main, "sub");
    menu(main, R.id.maincmd_send);
    // The send intent is wrapped in the extra of the started chooser intent.
    Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    // Only files are sent: sub was checked too but gives no stream. Each URI is the provider's
    // root prefix followed by the absolute path.
    assertEquals(Arrays.asList(Uri.parse("content://com.ralnevex.rar.provider/root" + dir + "/a.txt"),
        Uri.parse("content://com.ralnevex.rar.provider/root" + dir + "/c.txt")),
        send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void hashPassCancelledWithinAFileKeepsNoHashAndAClosedInfoTakesNoUpdate() throws Exception {
    Host.prepare();
    File a = new File(tmp.getRoot(), "a"), b = new File(tmp.getRoot(), "b");
    for (File f : new File[] {a, b}) // pipes, so the test hands each pass its bytes
      assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
    ActivityController<InfoFiles> controller = Robolectric.buildActivity(InfoFiles.class, new Intent(
        App.ctx(), InfoFiles.class).putExtra("selnames", new String[] {a.getPath(), b.getPath()})).setup();
    InfoFiles info = controller.get();
    Host.idleUntil(() -> info.findViewById(R.id.info_md5).isEnabled());
    info.findViewById(R.id.info_md5).performClick();
    // Returns once the MD5 pass has opened a; closing at once gives it end of file, so a reads as
    // empty.
    new FileOutputStream(a).close(); // a is empty: the MD5 pass goes on to b
    try (FileOutputStream w = new FileOutputStream(b)) {
      w.write(1);
      // Starting the CRC32 pass while the MD5 pass is blocked reading b cancels the MD5 pass part
      // way through the file.
      info.findViewById(R.id.info_crc32).performClick(); // the MD5 pass is cancelled within b
      // Writing keeps failing only once the reader has closed b, which makes write throw and ends
      // the loop through the catch below.
      while (true) { // until the MD5 pass stops reading b
        w.write(1);
        Thread.sleep(5);
      }
    } catch (IOException pipeClosed) {
    }
    ListView list = info.findViewById(R.id.info_checksum_list);
    // The checksum row at position 1 shows no value, so the cancelled pass kept no partial hash.
    assertEquals("", Start.text(list.getAdapter().getView(1, null, list), R.id.checksums_value));

    new FileOutputStream(a).close(); // the CRC32 pass posts its progress on a, then opens b
    // This open blocks until the CRC32 pass opens b, by which time it has already posted its
    // progress update for a.
    FileOutputStream w = new FileOutputStream(b);
    controller.pause().stop().destroy(); // closed before that update runs
    // The posted update now runs after the activity is destroyed; the test passes if that update
    // is ignored without failing.
    idle();
    // Closing the pipe gives the CRC32 pass end of file on b so it can finish.
    w.close();
  }
}
