/*
 * Robolectric tests that walk the app's screens and its help pages. The first test fills a
 * temporary folder with a text file, a subfolder and a small zip, and opens MainActivity on it
 * through Start.launch. It then drives menus, buttons and popups; after most steps next starts the
 * activity the caller asked for and checks that it stays up. Every activity class that is shown
 * goes into started, and at the end that set must equal the activities the manifest declares, so a
 * newly declared activity needs a path here. The second test gathers quoted "*.html" names from
 * the main sources and checks that each page exists in help/en, loads through Help.topicToUrl, and
 * links only to existing pages.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
  /**
   * Each test gets a fresh folder, deleted after it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A sorted set, so activities shown twice (Browse, for example) count once and the comparison
   * with the manifest ignores order.
   */
  private final Set<String> started = new TreeSet<>();

  /** Starts an activity and checks that it is created with its layout. */
  private <T extends Activity> T start(Class<T> cls, Intent intent) {
    // setup() drives the activity through creation and resume, so layout errors in onCreate
    // surface here.
    return shows(Robolectric.buildActivity(cls, intent).setup().get());
  }

  private <T extends Activity> T shows(T act) {
    // An empty content view means setContentView never ran; the activity's toString names it in
    // the failure.
    assertTrue(act.toString(), ((ViewGroup) act.findViewById(android.R.id.content)).getChildCount() > 0);
    started.add(act.getClass().getName());
    return act;
  }

  /** Starts the activity parent started last, as the system does, and checks that it stays up. */
  private <T extends Activity> T next(Activity parent, Class<T> cls) {
    // The intent the parent started for result, checked against cls so a wrong target fails before
    // it is started.
    Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    T act = start(cls, intent);
    // Catches activities that call finish() in onCreate because the intent lacks what they read.
    assertFalse(cls.getName(), act.isFinishing());
    return act;
  }

  private static void menu(Activity act, int id) {
    // Calls the activity's menu handler directly with an item carrying only the id.
    act.onOptionsItemSelected(new RoboMenuItem(id));
  }

  private static void popup(int id) {
    // The popup the code just opened; its click listener gets the item with that id from its own
    // menu.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
  }

  private static int row(FileListViewer lv, String name) {
    for (int i = 0; i < lv.fileList.size(); i++)
      if (lv.fileList.get(i).name.equals(name))
        return i;
    // Names the missing row, so the failure tells which file the list did not show.
    throw new AssertionError(name);
  }

  @Test
  public void everyActivityStartsFromItsCaller() throws Exception {
    File dir = tmp.newFolder("d");
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")))) {
      zip.putNextEntry(new ZipEntry("x.txt"));
    }
    MainActivity main = Start.launch(dir.getPath());
    // Launched directly, not through start or next, so it is recorded by hand.
    started.add(MainActivity.class.getName());
    FileListViewer lv = main.listViewer;

    // One selected file, which add, info, rename, repair and delete below all act on;
    // selectAll(false) clears it before the zip is selected.
    lv.selectSingle(row(lv, "a.txt"));
    menu(main, R.id.maincmd_add);
    GetArcNameActivity arcName = next(main, GetArcNameActivity.class);
    arcName.findViewById(R.id.btnbrowse).performClick();
    next(arcName, Browse.class); // for a file, with a filter
    arcName.findViewById(R.id.getarc_setpsw).performClick();
    next(arcName, GetPassword.class);
    arcName.btnprofiles_clicked(null);
    popup(R.id.profmenu_add);
    next(arcName, ProfilesAdd.class);
    arcName.btnprofiles_clicked(null);
    popup(R.id.profmenu_organize);
    next(arcName, ProfilesOrganize.class);
    menu(main, R.id.maincmd_info);
    InfoFiles info = next(main, InfoFiles.class);
    // The MD5 and save buttons are enabled only later, so the test waits for each before clicking.
    Host.idleUntil(() -> info.findViewById(R.id.info_md5).isEnabled());
    info.findViewById(R.id.info_md5).performClick();
    Host.idleUntil(() -> info.findViewById(R.id.info_save).isEnabled());
    info.findViewById(R.id.info_save).performClick();
    next(info, Browse.class); // to save a file
    CmdRename.askRename(main, lv);
    next(main, CmdRename.class);
    menu(main, R.id.maincmd_repair);
    next(main, CmdRepair.class);
    menu(main, R.id.maincmd_delete);
    next(main, MessageBox.class);
    lv.selectAll(false);

    lv.selectSingle(row(lv, "a.zip"));
    menu(main, R.id.maincmd_extract);
    GetExtrOptActivity extr = next(main, GetExtrOptActivity.class);
    extr.btnbrowse_clicked(null);
    next(extr, Browse.class); // for a folder
    extr.btndestpath_clicked(null);
    next(extr, PopupList.class);
    lv.selectAll(false);

    menu(main, R.id.maincmd_settings);
    SettingsActivity settings = next(main, SettingsActivity.class);
    menu(settings, R.id.cmd_about);
    next(settings, AboutRAR.class);
    menu(main, R.id.maincmd_help);
    next(main, Help.class);
    NewFolder.askNewFolder(main, lv.curDir);
    next(main, NewFolder.class);
    lv.navigationEvent(3, R.id.navpanel_up_multiple, null);
    next(main, UpMultiple.class);
    lv.navigationEvent(0, 0, null);
    next(main, FavoritesAdd.class);
    lv.navigationEvent(0, 1, null);
    next(main, FavoritesOrganize.class);
    // Selecting by mask, from the popup of a row's check box.
    lv.listView.getAdapter().getView(1, null, lv.listView).findViewById(R.id.filelist_checkbox)
        .performLongClick();
    popup(R.id.menu_select_select_by_mask);
    next(main, SelectionMenu.class);

    // The archive is read by BackgroundCommand; then its information and comment.
    lv.listView.performItemClick(null, row(lv, "a.zip"), 0);
    // Clicking the zip runs BackgroundCommand to read it, after which the list is in archive mode.
    assertTrue(shows(Host.runNext(main)) instanceof BackgroundCommand);
    assertTrue(lv.arcMode);
    menu(main, R.id.maincmd_info);
    InfoArchive arcInfo = next(main, InfoArchive.class);
    arcInfo.btncmtadd_clicked(null);
    next(arcInfo, InfoComment.class);

    // Started from the engine's thread (BackgroundAPI), or only where there is a memory card.
    String name = new File(dir, "a.zip").getPath();
    start(AskReplace.class, new Intent(main, AskReplace.class).putExtra("fname", name)
        .putExtra("fsize", 5L).putExtra("fmtime", 1000000L).putExtra("fnoren", false));
    start(AskNextVolume.class, new Intent(main, AskNextVolume.class).putExtra("arcname", name));
    start(AskCreateVolume.class, new Intent(main, AskCreateVolume.class).putExtra("arcname", name)
        .putExtra("volsize", 100L));
    start(ExFileInfo.class, new Intent(main, ExFileInfo.class).putExtra("resint", 33));
    start(OneTimeNotify.class, new Intent(main, OneTimeNotify.class).putExtra("notifymsg", "m")
        .putExtra("notifytitle", "t").putExtra("notifykey", OneTimeNotify.KEY_DONE_EXT_CARD)
        .putExtra("helptopic", "external_sdcard.html"));
    start(ExternalCard.class, new Intent(main, ExternalCard.class));

    // A file another app shares through a content URI is copied by OpenExternalStream.
    Uri uri = FileProvider.getUriForFile(main, "com.ralnevex.rar.provider", new File(dir, "a.txt"));
    MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, uri).setClass(main, MainActivity.class)).setup().get();
    start(OpenExternalStream.class, shadowOf(viewer).getNextStartedActivityForResult().intent);

    Set<String> manifest = new TreeSet<>();
    for (ActivityInfo a : main.getPackageManager()
        .getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
      manifest.add(a.name);
    // Fails both ways: a declared activity that no step reached, or a shown one not declared.
    assertEquals(manifest, started);
  }

  @Test
  public void helpFindsEveryTopicTheCodeNames() throws Exception {
    Set<String> topics = new TreeSet<>();
    // Matches a quoted name of word characters ending in ".html", such as "save_file.html".
    Pattern quoted = Pattern.compile("\"(\\w+\\.html)\"");
    // A path relative to the working directory, which must be the module root for the sources to
    // be found.
    for (File src : new File("src/main/java/com/ralnevex/rar").listFiles())
      if (!src.getName().equals("Help.java"))
        for (Matcher m = quoted.matcher(new String(Files.readAllBytes(src.toPath()))); m.find(); )
          topics.add(m.group(1));
    // The count and three known topics make a scan that found nothing fail instead of passing.
    assertTrue(topics.toString(), topics.size() > 20 && topics.contains("save_file.html")
        && topics.contains("settings_paths.html") && topics.contains("arcopt_comment.html"));

    Help help = Robolectric.buildActivity(Help.class,
        new Intent(App.ctx(), Help.class).putExtra("helptopic", "contents.html")).setup().get();
    assertEquals("file:///android_asset/help/en/contents.html",
        shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());
    List<String> pages = Arrays.asList(help.getAssets().list("help/en"));
    Locale locale = Locale.getDefault();
    // The expected URLs stay under help/en even with a German default locale.
    Locale.setDefault(Locale.GERMANY);
    try {
      for (String topic : topics) {
        assertTrue(topic, pages.contains(topic));
        String url = help.topicToUrl(topic);
        assertEquals("file:///android_asset/help/en/" + topic, url);
        String page = new String(help.getAssets().open(url.substring(22)).readAllBytes());
        assertTrue(topic, page.contains("<body>"));
        // Links between pages lead to pages that exist.
        for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page); m.find(); )
          assertTrue(topic + " -> " + m.group(1), pages.contains(m.group(1)));
      }
    } finally {
      // Restored so later tests run with the original locale.
      Locale.setDefault(locale);
    }
  }
}
