/*
 * Drives the app's archive engine end to end on a temporary folder holding a.txt ("hello") and
 * sub/b.bin (100000 seeded random bytes). Each action goes through the app's own entry point: add
 * calls CmdAdd.doOptAdd, extract and the test run call CmdExtract.doOptExtract, and open calls
 * listViewer.openArchive. Each of these leaves a BackgroundCommand started by main. run then
 * brings that command up, answers its dialogs, collects every message it showed and hands its
 * result back to main, so each helper must be called once per started command, in order. An empty
 * message list means the job showed nothing.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The archiver engine as the app runs it: BackgroundCommand started by the app's own callers. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private MainActivity main;
  /**
   * Filled in start() and compared byte for byte with every extracted sub/b.bin.
   */
  private final byte[] data = new byte[100000];

  /** A folder with a text file and a subfolder with a binary file, shown in the main list. */
  @Before
  public void start() throws Exception {
    File src = tmp.newFolder("src");
    new File(src, "sub").mkdir();
    // Seed 1 gives the same bytes on every run, so a failure repeats.
    new Random(1).nextBytes(data);
    Files.write(new File(src, "a.txt").toPath(), "hello".getBytes());
    Files.write(new File(src, "sub/b.bin").toPath(), data);
    // main shows src, so selectAll in add picks both a.txt and sub.
    main = Start.launch(src.getPath());
  }

  /** True while a dialog that cmd started is up; cmd itself stays on the host's list of started ones. */
  private static boolean dialogOpen(BackgroundCommand cmd) {
    ShadowActivity.IntentForResult top = shadowOf(cmd).peekNextStartedActivityForResult();
    // peek leaves the entry in place. An entry naming cmd's own class is cmd itself, not a dialog,
    // and null means nothing is pending.
    return top != null && !top.intent.getComponent().getClassName().equals(cmd.getClass().getName());
  }

  /**
   * Runs the BackgroundCommand that main started, types password into each password dialog it
   * opens, closes it when done and hands its result to main. Returns the messages it showed.
   */
  private List<String> run(String password) {
    // The cast fails if main's next started activity is anything but a BackgroundCommand.
    BackgroundCommand cmd = (BackgroundCommand) Host.startNext(main);
    // The fragment tagged "BckTask" holds the job, and its isDone ends the loop below.
    BackgroundFragment task =
        (BackgroundFragment) cmd.getSupportFragmentManager().findFragmentByTag("BckTask");
    List<String> messages = new ArrayList<>();
    // Each call answers at most one dialog. The condition holds only once the task is done and no
    // dialog waits, so a dialog opened just before the task ends is still answered.
    Host.idleUntil(() -> {
      if (dialogOpen(cmd)) {
        Activity dialog = Host.startNext(cmd);
        // A password dialog gets the given text, which is null when none was passed. Any other
        // dialog is a message box whose "msgtext" extra is recorded.
        if (dialog instanceof GetPassword)
          ((EditText) dialog.findViewById(R.id.getpsw_edit)).setText(password);
        else
          messages.add(dialog.getIntent().getStringExtra("msgtext"));
        dialog.findViewById(R.id.btnok).performClick();
        // Passing the dialog's result back lets cmd's job go on after the OK.
        Host.finished(cmd, dialog);
      }
      return task.isDone() && !dialogOpen(cmd);
    });
    // Rows of the command's message list come after the dialog texts in the returned list.
    ListAdapter list = ((ListView) cmd.findViewById(R.id.bckcmd_msglist)).getAdapter();
    for (int i = 0; i < list.getCount(); i++)
      messages.add(list.getItem(i).toString());
    // A command with messages stays open to show them, and Cancel closes it. One that finished by
    // itself is left alone.
    if (!cmd.isFinishing())
      cmd.findViewById(R.id.btncancel).performClick();
    // main only receives the command's result here, before the tests check its list.
    Host.finished(main, cmd);
    return messages;
  }

  /** Archives the selected items of the main list as CmdAdd does with GetArcNameActivity's result. */
  private List<String> add(String arcName, int format, String password) {
    main.listViewer.selectAll(true);
    // Format 1 makes a ZIP, as the first test shows; format 0 is answered with
    // error_not_supported.
    Intent options = new Intent().putExtra("arcname", arcName).putExtra("arcfmt", format);
    if (password != null)
      options.putExtra("respsw", password.toCharArray()).putExtra("resstr", "Y");
    CmdAdd.doOptAdd(main, main.listViewer, options);
    // Clearing the selection keeps it from carrying into later list actions.
    main.listViewer.selectAll(false);
    // Adding asks for no password, so run gets null.
    return run(null);
  }

  /** Extracts the whole open archive as the extraction dialog's OK does. */
  private List<String> extract(File dest, String password) {
    // The mask "*" takes every entry, and destpath sends the files to dest.
    CmdExtract.doOptExtract(main, main.listViewer.getArcName(), "", new String[] {"*"},
        new Intent().putExtra("destpath", dest.getPath()).putExtra("ovrmode", (int) '?'));
    return run(password);
  }

  /** Opens an archive in the main list, as a tap on it does (request 8). */
  private List<String> open(File arc) {
    // Opening also runs as a BackgroundCommand, so its messages are returned like the others.
    main.listViewer.openArchive(arc.getPath(), "");
    return run(null);
  }

  @Test
  public void zipMadeByTheAppListsExtractsAndTestsBack() throws Exception {
    File zip = new File(tmp.getRoot(), "t.zip");
    // An empty list means the add showed no message at all.
    assertEquals(List.of(), add(zip.getPath(), 1, null));
    assertTrue(zip.isFile());

    assertEquals(List.of(), open(zip));
    assertTrue(main.listViewer.arcMode);
    List<String> rows = Start.rows(main);
    // Three rows: the ".." row, the folder sub, and a.txt with its 5 bytes.
    assertEquals(3, rows.size());
    assertTrue(rows.toString(), rows.get(1).startsWith("sub") && rows.get(2).startsWith("a.txt  5 B"));

    File dest = tmp.newFolder("dest");
    assertEquals(List.of(), extract(dest, null));
    assertEquals("hello", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
    assertArrayEquals(data, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));

    // Test, as the menu's Test does: no options, success told in a message box.
    CmdExtract.doOptExtract(main, main.listViewer.getArcName(), "", new String[] {"*"}, null);
    List<String> test = run(null);
    // Exactly one message is shown: the success box, whose text starts with test_success.
    assertEquals(1, test.size());
    assertTrue(test.get(0), test.get(0).startsWith(main.getString(R.string.test_success)));
  }

  @Test
  public void wrongPasswordIsReportedAsBadPassword() throws Exception {
    File zip = new File(tmp.getRoot(), "p.zip");
    assertEquals(List.of(), add(zip.getPath(), 1, "secret"));
    // The messages of opening are not checked here.
    open(zip);

    // With "wrong" typed into each password dialog, the error names a.txt and nothing is written.
    List<String> messages = extract(tmp.newFolder("wrong"), "wrong");
    assertTrue(messages.toString(), messages.contains(
        String.format(main.getString(R.string.error_bad_psw), "a.txt")));
    assertFalse(new File(tmp.getRoot(), "wrong/a.txt").exists());

    File dest = tmp.newFolder("right");
    assertEquals(List.of(), extract(dest, "secret"));
    assertArrayEquals(data, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));
  }

  @Test
  public void tarGzListsAndExtracts() throws Exception {
    File tgz = new File(tmp.getRoot(), "t.tar.gz");
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
        new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
      // The size set must equal the bytes written (data.length), or closing the entry throws.
      TarArchiveEntry entry = new TarArchiveEntry("d/b.bin");
      entry.setSize(data.length);
      tar.putArchiveEntry(entry);
      tar.write(data);
      tar.closeArchiveEntry();
    }
    assertEquals(List.of(), open(tgz));
    List<String> rows = Start.rows(main);
    // Two rows: ".." and folder d, which comes from the entry path d/b.bin alone.
    assertEquals(2, rows.size());
    assertTrue(rows.get(1), rows.get(1).startsWith("d"));

    File dest = tmp.newFolder("dest");
    assertEquals(List.of(), extract(dest, null));
    assertArrayEquals(data, Files.readAllBytes(new File(dest, "d/b.bin").toPath()));
  }

  @Test
  public void formatZeroIsAnsweredNotSupported() throws Exception {
    File rar = new File(tmp.getRoot(), "n.rar");
    String notSupported = String.format(main.getString(R.string.error_not_supported), rar.getPath());
    // Format 0 is refused with the archive path in the message, and no file is created.
    assertEquals(List.of(notSupported), add(rar.getPath(), 0, null));
    assertFalse(rar.exists());

    // Opening a file of these bytes gives the same message and leaves main out of archive mode.
    Files.write(rar.toPath(), new byte[] {'R', 'a', 'r', '!', 0x1a, 7, 1, 0, 0, 0, 0, 0});
    assertTrue(open(rar).contains(notSupported));
    assertFalse(main.listViewer.arcMode);
  }
}
