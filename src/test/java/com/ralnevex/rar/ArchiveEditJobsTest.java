package com.ralnevex.rar;

import static com.ralnevex.rar.ExtractJobsTest.Child;
import static com.ralnevex.rar.ExtractJobsTest.close;
import static com.ralnevex.rar.ExtractJobsTest.damage;
import static com.ralnevex.rar.ExtractJobsTest.finish;
import static com.ralnevex.rar.ExtractJobsTest.itemMenu;
import static com.ralnevex.rar.ExtractJobsTest.menu;
import static com.ralnevex.rar.ExtractJobsTest.names;
import static com.ralnevex.rar.ExtractJobsTest.next;
import static com.ralnevex.rar.ExtractJobsTest.open;
import static com.ralnevex.rar.ExtractJobsTest.position;
import static com.ralnevex.rar.ExtractJobsTest.select;
import static com.ralnevex.rar.ExtractJobsTest.shown;
import static com.ralnevex.rar.ExtractJobsTest.tap;
import static com.ralnevex.rar.ExtractJobsTest.type;
import static com.ralnevex.rar.ExtractJobsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Deleting, renaming, commenting and repairing inside archives, as a user does them in the app. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveEditJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static List<String> entries(File zip) throws Exception {
    List<String> names = new ArrayList<>();
    for (FileHeader h : new ZipFile(zip).getFileHeaders())
      names.add(h.getFileName());
    return names;
  }

  /** Answers the delete question with Yes; returns the question. */
  private static String confirmDelete(MainActivity main) {
    Child ask = next(main);
    String question = shown(ask.activity, R.id.messagebox_info);
    ask.activity.findViewById(R.id.btnyes).performClick();
    close(ask);
    assertEquals(List.of(), finish(next(main))); // Deletes,
    assertEquals(List.of(), finish(next(main))); // then the archive is read again.
    return question;
  }

  /** Presses Del on the focused row. */
  private static void del(MainActivity main, String focus) {
    main.listViewer.listView.setSelection(position(main, focus));
    main.onKeyUp(KeyEvent.KEYCODE_FORWARD_DEL,
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
  }

  /** Presses Del on focus and answers No; returns the question. */
  private static String deleteQuestion(MainActivity main, String focus) {
    del(main, focus);
    Child ask = next(main);
    ask.activity.findViewById(R.id.btnno).performClick();
    close(ask);
    return shown(ask.activity, R.id.messagebox_info);
  }

  @Test
  public void deleteByMenuItemMenuAndDelKey() throws Exception {
    File dir = tmp.newFolder("d");
    File arc = zip(new File(dir, "a.zip"), "top.txt", "two.txt", "sub/", "sub/in.txt", "z.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    select(main, "top.txt");
    menu(main, R.id.maincmd_delete);
    assertEquals(String.format(main.getString(R.string.ask_del_single), "top.txt"), confirmDelete(main));
    itemMenu(main, "two.txt", R.id.menu_mainctx_delete);
    confirmDelete(main);
    del(main, "sub");
    confirmDelete(main);
    assertEquals(List.of("z.txt"), names(main));
    assertEquals(List.of("z.txt"), entries(arc));
  }

  @Test
  public void deleteQuestionTellsWhatGoes() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "top.txt", "two.txt", "sub/", "sub/in.txt", "sub/x.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    assertEquals(main.getString(R.string.ask_del_entire_arc), deleteQuestion(main, ".."));
    select(main, "top.txt");
    select(main, "two.txt");
    menu(main, R.id.maincmd_delete);
    Child ask = next(main);
    assertEquals(String.format(main.getString(R.string.ask_del_multiple), 2),
        shown(ask.activity, R.id.messagebox_info));
    ask.activity.findViewById(R.id.btnno).performClick();
    close(ask);
    tap(main, "sub");
    assertEquals(String.format(main.getString(R.string.ask_del_entire_folder), "sub"),
        deleteQuestion(main, ".."));
  }

  @Test
  public void otherFormatsGetTheWarning() throws Exception {
    File dir = tmp.newFolder("d"), tar = ExtractJobsTest.tar(new File(dir, "t.tar"), "x.txt");
    byte[] before = Files.readAllBytes(tar.toPath());
    MainActivity main = Start.launch(dir.getPath());
    open(main, "t.tar");

    for (int command : new int[] {R.id.maincmd_delete, R.id.maincmd_repair}) {
      select(main, "x.txt");
      menu(main, command);
      Child warning = next(main);
      assertEquals(main.getString(R.string.warning), warning.activity.getTitle().toString());
      assertEquals(main.getString(R.string.error_rar_zip_only), shown(warning.activity, R.id.messagebox_info));
      warning.activity.findViewById(R.id.btnok).performClick();
      close(warning);
    }
    assertTrue(Arrays.equals(before, Files.readAllBytes(tar.toPath())));
  }

  @Test
  public void renameInsideArchive() throws Exception {
    File dir = tmp.newFolder("d");
    File arc = zip(new File(dir, "a.zip"), "two.txt", "sub/", "sub/in.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    itemMenu(main, "two.txt", R.id.menu_mainctx_rename);
    Child rename = next(main);
    assertEquals("two.txt", shown(rename.activity, R.id.getstring_string));
    type(rename.activity, R.id.getstring_string, "sub/two.txt");
    rename.activity.findViewById(R.id.btnok).performClick(); // No paths: the dialog stays.
    assertEquals(String.format(main.getString(R.string.error_invalid_name), "sub/two.txt"),
        ShadowToast.getTextOfLatestToast());
    assertFalse(rename.activity.isFinishing());
    type(rename.activity, R.id.getstring_string, "new.txt");
    rename.activity.findViewById(R.id.btnok).performClick();
    assertEquals(List.of(), finish(next(rename.activity)));
    close(rename);
    assertEquals(List.of(), finish(next(main))); // The archive is read again.
    assertEquals(List.of("sub", "new.txt"), names(main));
    assertEquals(List.of("new.txt", "sub/", "sub/in.txt"), entries(arc));
  }

  /** Opens InfoComment from the info screen, lets edit fill it, saves it; returns what is shown. */
  private static String saveComment(Child info, java.util.function.Consumer<Child> edit) {
    info.activity.findViewById(R.id.info_comment_add).performClick();
    Child comment = next(info.activity);
    edit.accept(comment);
    comment.activity.findViewById(R.id.btnsave).performClick();
    close(comment);
    assertEquals(List.of(), finish(next(info.activity))); // Writes the comment,
    assertEquals(List.of(), finish(next(info.activity))); // and reads it back.
    return shown(info.activity, R.id.info_arc_comment_text);
  }

  @Test
  public void commentTypedOrLoadedIsSavedInTheArchive() throws Exception {
    File dir = tmp.newFolder("d"), arc = zip(new File(dir, "a.zip"), "top.txt");
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");
    menu(main, R.id.maincmd_info);
    Child info = next(main);
    assertEquals(main.getString(R.string.btn_add), shown(info.activity, R.id.info_comment_add));

    assertEquals("typed", saveComment(info, c -> type(c.activity, R.id.info_comment_text, "typed")));
    assertEquals("typed", new ZipFile(arc).getComment());
    assertEquals(main.getString(R.string.btn_edit), shown(info.activity, R.id.info_comment_add));

    // A UTF-16 file with its byte order mark, loaded through Browse.
    File text = new File(Environment.getExternalStorageDirectory(), "comment.txt");
    Files.write(text.toPath(), "\ufeffÜber café".getBytes(StandardCharsets.UTF_16LE));
    assertEquals("Über café", saveComment(info, c -> {
      assertEquals("typed", shown(c.activity, R.id.info_comment_text));
      c.activity.findViewById(R.id.btnload).performClick();
      Child browse = next(c.activity);
      tap((android.widget.ListView) browse.activity.findViewById(R.id.browse_list), "comment.txt");
      close(browse);
    }));
    assertEquals("Über café", new ZipFile(arc).getComment());
  }

  @Test
  public void repairOpenArchiveAndSelectedArchives() throws Exception {
    File dir = tmp.newFolder("d");
    zip(new File(dir, "a.zip"), "top.txt");
    File lost = damage(zip(new File(dir, "lost.zip"), "top.txt", "bad.txt", "two.txt"), "bad.txt");
    byte[] b = Files.readAllBytes(lost.toPath());
    Files.write(lost.toPath(), Arrays.copyOf(b, new String(b, "ISO-8859-1").indexOf("PK\u0001\u0002")));
    MainActivity main = Start.launch(dir.getPath());
    open(main, "a.zip");

    menu(main, R.id.maincmd_repair);
    Child ask = next(main);
    assertEquals(String.format(main.getString(R.string.ask_repair_single), new File(dir, "a.zip")),
        shown(ask.activity, R.id.cmdrepair_title));
    ask.activity.findViewById(R.id.btnok).performClick();
    close(ask);
    finish(next(main));
    assertEquals(List.of("top.txt"), entries(new File(dir, "fixed.a.zip")));

    main.onBackPressed();
    select(main, "lost.zip");
    menu(main, R.id.maincmd_repair);
    ask = next(main);
    ask.activity.findViewById(R.id.btnok).performClick();
    close(ask);
    List<String> messages = finish(next(main));
    assertTrue(messages.toString(),
        messages.contains(String.format(main.getString(R.string.error_checksum), "bad.txt")));
    assertEquals(List.of("top.txt", "two.txt"), entries(new File(dir, "fixed.lost.zip")));
    assertTrue(names(main).contains("fixed.lost.zip"));
  }
}
