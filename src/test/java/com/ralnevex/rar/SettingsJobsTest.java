/*
 * Drives the settings, favorites, help, about and benchmark screens end to end. It taps views and
 * menu items as a user would, then reads back views, shared preferences and the activities each
 * screen starts. Small helpers find a preference row, a list dialog entry, a folder in Browse or a
 * navigation panel entry and click it. Host brings started activities onto the screen and hands
 * their results back to the screen that started them. Several tests call Host.prepare first to set
 * up storage, and the settings test records new activities so it can reach the main screen rebuilt
 * when settings close.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static void idle() {
    // Runs the tasks posted to the main looper, so work posted by a click is done before the next
    // assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Activity act, int id) {
    return ((TextView) act.findViewById(id)).getText().toString();
  }

  /** The Help screen act started last; its topic must be a page of the help assets. */
  private static String help(Activity act) throws Exception {
    // This takes the started activity off the shadow's queue, so each call checks the next Help
    // start and a later call will not see it again.
    Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
    assertEquals(Help.class.getName(), it.getComponent().getClassName());
    String topic = it.getStringExtra("helptopic");
    // Opening the asset throws if the topic has no English help page, which fails the test.
    App.ctx().getAssets().open("help/en/" + topic).close();
    return topic;
  }

  private static PreferenceFragmentCompat page(Activity settings) {
    // The fragment in the content frame changes as subpages open, so it is looked up again on each
    // call.
    return (PreferenceFragmentCompat) ((SettingsActivity) settings).getSupportFragmentManager()
        .findFragmentById(R.id.settings_content_frame);
  }

  /** Taps the row of the preference key on the settings page shown. */
  private static void tap(Activity settings, String key) {
    // Only rows laid out as children are searched, so a preference that is not laid out is
    // reported as missing.
    RecyclerView list = page(settings).getListView();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // The row is mapped back to its adapter position to get the preference it shows.
      Preference pref = ((PreferenceGroupAdapter) list.getAdapter())
          .getItem(list.getChildAdapterPosition(row));
      if (key.equals(pref.getKey())) {
        row.performClick();
        idle();
        return;
      }
    }
    throw new AssertionError("no row " + key);
  }

  /** Taps a list preference and picks the entry with the value in its dialog. */
  private static void choose(Activity settings, String key, String value) {
    tap(settings, key);
    ListPreference pref = page(settings).findPreference(key);
    // The dialog lists the entries in the same order as the entry values, so the value's index is
    // the row to click.
    int pos = Arrays.asList(pref.getEntryValues()).indexOf(value);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, pos, pos);
    idle();
  }

  /** Taps a folder preference and picks the subfolder of the folder Browse opens in. */
  private static void browse(Activity settings, String key, String folder) {
    tap(settings, key);
    // The tap started Browse; it is brought up by hand because no activity manager runs it.
    Activity browse = Host.startNext(settings);
    ListView list = browse.findViewById(R.id.browse_list);
    // Every row with a matching name is clicked before OK confirms the choice.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (((ListItem) list.getAdapter().getItem(i)).name.equals(folder))
        list.performItemClick(null, i, i);
    idle();
    browse.findViewById(R.id.btnok).performClick();
    // This hands Browse's result back to settings, as the activity manager would.
    Host.finished(settings, browse);
  }

  /** Opens the navigation panel as a user does and taps an entry of a group. */
  private static void panel(MainActivity main, int group, String entry) {
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    // Closing and reopening without animation leaves the drawer open whatever state earlier steps
    // left it in.
    drawer.closeDrawer(Gravity.START, false);
    drawer.openDrawer(Gravity.START, false);
    ExpandableListView list = main.findViewById(R.id.left_drawer);
    // The group is expanded so its children have flat list positions to click.
    list.expandGroup(group);
    for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++)
      if (list.getExpandableListAdapter().getChild(group, i).equals(entry))
        list.performItemClick(null, list.getFlatListPosition(
            ExpandableListView.getPackedPositionForChild(group, i)), 0);
    idle();
  }

  private static float rowTextSize(MainActivity main) {
    ListView list = main.findViewById(R.id.mainlist_list);
    // Row 0 is the extra top row, which the favorites test clicks to go up; row 1 is the first
    // real entry.
    View row = list.getAdapter().getView(1, null, list);
    return ((TextView) row.findViewById(R.id.filelist_name)).getTextSize();
  }

  /** Activities created from now on, as the activity manager would hold them. */
  private static List<Activity> created() {
    List<Activity> list = new ArrayList<>();
    // The callbacks are never unregistered, so the list keeps growing for the rest of the test.
    App.ctx().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle b) { list.add(a); }
      public void onActivityStarted(Activity a) {}
      public void onActivityResumed(Activity a) {}
      public void onActivityPaused(Activity a) {}
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      public void onActivityDestroyed(Activity a) {}
    });
    return list;
  }

  @Test
  public void settingsPagesTakeEffectOnReturn() throws Exception {
    File dir = tmp.newFolder("start");
    new File(dir, "sub").mkdir();
    // big.txt (3000 bytes) is larger than a.zip (10 bytes), so sorting by size gives a known
    // order.
    Files.write(new File(dir, "big.txt").toPath(), new byte[3000]);
    Files.write(new File(dir, "a.zip").toPath(), new byte[10]);
    Files.write(new File(dir, ".hidden").toPath(), new byte[10]);
    MainActivity main = Start.launch(dir.getPath());
    // The five rows are the top row, sub, big.txt, a.zip and .hidden.
    assertEquals(5, Start.rows(main).size());
    float statusSize = ((TextView) main.findViewById(R.id.mainlist_status)).getTextSize();
    float rowSize = rowTextSize(main);
    // Browse for the extraction folder opens in dir, where sub can be picked.
    SystemF.getSharedPref().edit().putString("prefs_def_extr_folder", dir.getPath()).commit();
    // Both histories get an entry, so clearing them later can be seen as empty lists.
    SystemF.prefStringsAppend("ArcHistory", new File(dir, "a.zip").getPath(), 8);
    SystemF.prefStringsAppend("ExtrPathHistory", dir.getPath(), 3);
    // Recording starts before settings open, so the main screen rebuilt on return is captured.
    List<Activity> created = created();

    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_settings));
    Activity settings = Host.startNext(main);
    settings.onOptionsItemSelected(new RoboMenuItem(R.id.cmd_help));
    assertEquals("settings.html", help(settings));
    // Each subpage key is paired with the help page its help command must open.
    String[][] pages = {{"prefs_interface", "settings_interface.html"},
        {"prefs_filelist", "settings_filelist.html"}, {"prefs_paths", "settings_paths.html"},
        {"prefs_other", "settings_other.html"}};
    for (String[] p : pages) {
      tap(settings, p[0]);
      settings.onOptionsItemSelected(new RoboMenuItem(R.id.cmd_help));
      assertEquals(p[1], help(settings));
      switch (p[0]) {
        case "prefs_interface":
          // The theme, font size and notification bar changes are checked later through
          // colorPrimary, larger text sizes and FLAG_FULLSCREEN.
          choose(settings, "prefs_theme", "Light");
          choose(settings, "prefs_fontsize", "6");
          tap(settings, "prefs_hide_notifybar");
          break;
        case "prefs_filelist":
          // After these changes the rebuilt list must drop .hidden and show big.txt in row 2 and
          // a.zip in row 3.
          choose(settings, "prefs_sort", "Size");
          tap(settings, "prefs_arcfirst");
          tap(settings, "prefs_hidden_files");
          break;
        case "prefs_paths":
          browse(settings, "prefs_start_folder", "sub");
          browse(settings, "prefs_def_extr_folder", "sub");
          // The summary now shows the picked folder.
          assertEquals(new File(dir, "sub").getPath(),
              page(settings).findPreference("prefs_def_extr_folder").getSummary());
          break;
        default:
          // Tapping these two preferences must empty the two stored histories.
          tap(settings, "prefs_archistory");
          tap(settings, "prefs_extr_folder_history");
      }
      // Back leaves the subpage for the main settings page; the assertion below checks that.
      settings.onBackPressed();
      idle();
      assertTrue(page(settings) instanceof SettingsActivity.SettingsFragment);
    }
    settings.onBackPressed();
    // Handing the result back makes main recreate itself: main is destroyed and a new MainActivity
    // is created.
    Host.finished(main, settings);

    // The list is read again in the recreated window, with the new theme and settings.
    MainActivity again = (MainActivity) created.get(created.size() - 1);
    assertTrue(main.isDestroyed());
    List<String> rows = Start.rows(again);
    assertEquals(4, rows.size());
    assertTrue(rows.get(2), rows.get(2).startsWith("big.txt"));
    assertTrue(rows.get(3), rows.get(3).startsWith("a.zip"));
    TypedValue primary = new TypedValue();
    again.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
    assertEquals(again.getColor(R.color.primary_light), primary.data);
    assertTrue(((TextView) again.findViewById(R.id.mainlist_status)).getTextSize() > statusSize);
    assertTrue(rowTextSize(again) > rowSize);
    assertTrue((again.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue(SystemF.prefStringsRead(SystemF.getSharedPref(), "ArcHistory").isEmpty());
    assertTrue(SystemF.prefStringsRead(SystemF.getSharedPref(), "ExtrPathHistory").isEmpty());
    // With both histories emptied, the panel is expected to show two groups.
    assertEquals(2, ((ExpandableListView) again.findViewById(R.id.left_drawer))
        .getExpandableListAdapter().getGroupCount());
    // The next start opens in the start folder picked.
    assertEquals(new File(dir, "sub").getPath(), Start.launch(null).listViewer.curDir);
  }

  @Test
  public void archiveNameEncodingDefaultsToTheLocalesCharset() {
    Host.prepare();
    // The default locale is shared by the whole JVM, so it is restored in finally for the tests
    // that follow.
    Locale saved = Locale.getDefault();
    try {
      // Nothing stored: the settings page fills in the charset of the language and country.
      Locale.setDefault(Locale.forLanguageTag("zh-TW"));
      // The activity is built directly, with nothing stored for the charset yet.
      Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
      ListPreference list = page(settings).findPreference("prefs_arc_charset");
      // For zh-TW the default filled in is Big5.
      assertEquals("Big5", list.getValue());
      assertTrue(Arrays.asList(list.getEntryValues()).contains("UTF-8"));
      // A stored choice is kept.
      SystemF.getSharedPref().edit().putString("prefs_arc_charset", "UTF-8").commit();
      settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
      assertEquals("UTF-8",
          ((ListPreference) page(settings).findPreference("prefs_arc_charset")).getValue());
    } finally {
      Locale.setDefault(saved);
    }
  }

  @Test
  public void archiveNameEncodingReadsZipNamesNotStoredAsUnicode() throws Exception {
    // The name is not ASCII, so its bytes depend on the charset used to write it.
    String name = "\u041f\u0440\u0438\u0432\u0435\u0442.txt";
    File zip = new File(tmp.newFolder("in"), "ru.zip");
    // Given a charset other than UTF-8, ZipOutputStream writes names in that charset and does not
    // mark them as UTF-8.
    try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(
        new java.io.FileOutputStream(zip), java.nio.charset.Charset.forName("IBM866"))) {
      out.putNextEntry(new java.util.zip.ZipEntry(name));
      out.write("hi".getBytes());
    }
    Host.prepare();
    // The stored setting makes the app decode the names with the same charset they were written
    // in.
    SystemF.getSharedPref().edit().putString("prefs_arc_charset", "IBM866").commit();
    MainActivity main = Start.launch(zip.getPath());
    // Row 1 is the first entry, and its text starts with the decoded name and two spaces.
    assertTrue(Start.rows(main).toString(), Start.rows(main).get(1).startsWith(name + "  "));
    File dest = tmp.newFolder("out");
    // Only that one name is extracted, into dest, with the options passed in the intent.
    CmdExtract.doOptExtract(main, zip.getPath(), "", new String[] {name},
        new Intent().putExtra("destpath", dest.getPath()).putExtra("ovrmode", (int) '?'));
    // Extraction runs in a started activity, which is run here until it finishes.
    Host.runNext(main);
    assertEquals("hi", new String(Files.readAllBytes(new File(dest, name).toPath())));
  }

  @Test
  public void fontSizeSettingScalesLabels() {
    Host.prepare();
    TextView label = new TextView(App.ctx());
    // The base size is 10 sp.
    label.setTextSize(10);
    String[][] cases = {{"4", "14"}, {"-20", "14"}, {"big", "14"}, {"-2", "12"}};
    // The same label is scaled each round without being reset, so each expected size is the result
    // after all earlier rounds.
    for (String[] c : cases) {
      SystemF.getSharedPref().edit().putString("prefs_fontsize", c[0]).commit();
      SystemF.scaleFont(App.ctx(), label);
      // Pixels are divided by scaledDensity to compare in sp, within 0.01.
      assertEquals(c[0], Float.parseFloat(c[1]),
          label.getTextSize() / App.ctx().getResources().getDisplayMetrics().scaledDensity, 0.01);
    }
  }

  @Test
  public void favoritesAddOrganizeAndGo() throws Exception {
    File dir = tmp.newFolder("start");
    new File(dir, "fav").mkdir();
    MainActivity main = Start.launch(new File(dir, "fav").getPath());
    // The add screen is opened from the panel entry while the list shows folder fav.
    panel(main, NavDrawer.GROUP_COMMANDS, StrF.st(R.string.navmenu_fav_add));
    Activity add = Host.startNext(main);
    // The name field is filled with the current folder's name.
    assertEquals("fav", ((EditText) add.findViewById(R.id.favadd_name)).getText().toString());
    add.findViewById(R.id.btnhelp).performClick();
    assertEquals("favorites_add.html", help(add));
    add.findViewById(R.id.btnok).performClick();
    Host.finished(main, add);

    // Organize: select all, edit the first one.
    panel(main, NavDrawer.GROUP_COMMANDS, StrF.st(R.string.navmenu_fav_organize));
    Activity org = Host.startNext(main);
    org.findViewById(R.id.btnhelp).performClick();
    assertEquals("favorites_organize.html", help(org));
    org.findViewById(R.id.btnselectall).performClick();
    // With all selected, Edit opens the editor for the first favorite.
    org.findViewById(R.id.btnedit).performClick();
    Activity edit = Host.startNext(org);
    ((EditText) edit.findViewById(R.id.favadd_name)).setText("Mine");
    edit.findViewById(R.id.btnok).performClick();
    Host.finished(org, edit);
    ListView favs = org.findViewById(R.id.favorg_list);
    // The one favorite added is the only row.
    assertEquals(1, favs.getAdapter().getCount());
    org.findViewById(R.id.btnok).performClick();
    Host.finished(main, org);

    // Go up, then back through the favorite.
    ListView list = main.findViewById(R.id.mainlist_list);
    // Row 0 goes up to the parent folder.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    idle();
    assertEquals(dir.getPath(), main.listViewer.curDir);
    // The favorite renamed "Mine" brings the list back to fav.
    panel(main, NavDrawer.GROUP_FAVORITES, "Mine");
    assertEquals(new File(dir, "fav").getPath(), main.listViewer.curDir);

    // Editing after an unsaved delete changes the favorite chosen; the delete is dropped.
    FavoritesAdd.saveFavStrings(new ArrayList<>(Arrays.asList("Mine", "Two")),
        new ArrayList<>(Arrays.asList(dir.getPath(), dir.getPath())));
    panel(main, NavDrawer.GROUP_COMMANDS, StrF.st(R.string.navmenu_fav_organize));
    org = Host.startNext(main);
    favs = org.findViewById(R.id.favorg_list);
    // The first row is selected and deleted without pressing OK. The new first row, "Two", is then
    // selected and edited.
    favs.performItemClick(null, 0, 0);
    org.findViewById(R.id.btndelete).performClick();
    favs.performItemClick(null, 0, 0);
    org.findViewById(R.id.btnedit).performClick();
    edit = Host.startNext(org);
    ((EditText) edit.findViewById(R.id.favadd_name)).setText("Zwei");
    edit.findViewById(R.id.btnok).performClick();
    Host.finished(org, edit);
    ArrayList<String> names = new ArrayList<>();
    // Only names are read; the null lists are skipped, and false leaves out the fixed storage
    // entries.
    FavoritesAdd.getFavStrings(names, null, null, false);
    // The rename was saved and "Mine" is still stored, so the unsaved delete had no effect.
    assertEquals(Arrays.asList("Mine", "Zwei"), names);
    org.findViewById(R.id.btncancel).performClick();
    Host.finished(main, org);
    // Opened with no name or location, the add screen starts empty.
    Activity empty = Robolectric.buildActivity(FavoritesAdd.class).setup().get();
    assertEquals("", ((EditText) empty.findViewById(R.id.favadd_location)).getText().toString());

    // Organize: select all, delete, OK.
    panel(main, NavDrawer.GROUP_COMMANDS, StrF.st(R.string.navmenu_fav_organize));
    org = Host.startNext(main);
    org.findViewById(R.id.btnselectall).performClick();
    org.findViewById(R.id.btndelete).performClick();
    // Select all, delete and OK leave no stored favorites.
    org.findViewById(R.id.btnok).performClick();
    Host.finished(main, org);
    names.clear();
    FavoritesAdd.getFavStrings(names, null, null, false);
    assertTrue(names.isEmpty());
  }

  @Test
  public void favoriteListRules() throws Exception {
    Host.prepare();
    // This is the root of the mounted primary storage that Host.prepare set up.
    String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    File gone = tmp.newFolder("gone");
    FavoritesAdd.saveFavStrings(new ArrayList<>(Arrays.asList("Root", "Gone")),
        new ArrayList<>(Arrays.asList(root, gone.getPath())));
    // The folder is removed after it was saved, so its favorite points to a folder that no longer
    // exists.
    gone.delete();
    // The fixed storage entry comes first; a user entry for the same place is dropped for good.
    ArrayList<String> names = new ArrayList<>(), locations = new ArrayList<>();
    ArrayList<FavoritesAdd.FAV_TYPES> types = new ArrayList<>();
    // Passing true adds the fixed entries. The storage root comes first as FAV_INTCARD, then the
    // user's entry for gone.
    FavoritesAdd.getFavStrings(names, locations, types, true);
    assertEquals(Arrays.asList(root, gone.getPath()), locations);
    assertEquals(Arrays.asList(FavoritesAdd.FAV_TYPES.FAV_INTCARD, FavoritesAdd.FAV_TYPES.FAV_DIR),
        types);
    FavoritesAdd.getFavStrings(names, null, null, false);
    assertEquals(Arrays.asList("Gone"), names);

    // A favorite whose folder is gone is reported and not opened.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Index 1 is the gone entry in the list that includes the fixed entry. It returns null and
    // starts a MessageBox.
    assertNull(FavoritesAdd.getLocation(main, 1));
    assertEquals(MessageBox.class.getName(),
        shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

    // Adding under a name already there replaces that entry.
    Intent intent = new Intent(App.ctx(), FavoritesAdd.class).putExtra("favname", "Gone")
        .putExtra("favloc", root + "/x");
    Activity add = Robolectric.buildActivity(FavoritesAdd.class, intent).setup().get();
    add.findViewById(R.id.btnok).performClick();
    FavoritesAdd.getFavStrings(names, locations, null, false);
    assertEquals(Arrays.asList("Gone"), names);
    assertEquals(Arrays.asList(root + "/x"), locations);
  }

  @Test
  public void helpOpensPagesFollowsLinksAndGoesBack() throws Exception {
    MainActivity main = Start.launch(tmp.newFolder("start").getPath());
    ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.drawer_toolbar)).getMenu()
        .performIdentifierAction(R.id.navpanel_help, 0);
    assertEquals("navigation_panel.html", help(main));
    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_help));
    Activity help = Host.startNext(main);
    WebView web = help.findViewById(R.id.help_webview);
    String contents = "file:///android_asset/help/en/contents.html";
    // The main help command opens the contents page of the English help.
    assertEquals(contents, web.getUrl());
    // The host's WebView keeps no history of the pages it loads: record them as a device does.
    shadowOf(web).pushEntryToHistory(web.getUrl());
    // A link is resolved for the language shown: a page missing there comes from English.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        "file:///android_asset/help/de/benchmark.html");
    assertEquals("file:///android_asset/help/en/benchmark.html", web.getUrl());
    shadowOf(web).pushEntryToHistory(web.getUrl());
    // Back goes to the previous page in the history instead of finishing.
    help.onBackPressed();
    idle();
    assertEquals(contents, web.getUrl());
    assertFalse(help.isFinishing());
    // With only one page in the history, back finishes Help.
    help.onBackPressed();
    assertTrue(help.isFinishing());
  }

  @Test
  public void aboutShowsNameVersionYearAndNoPurchase() throws Exception {
    MainActivity main = Start.launch(tmp.newFolder("start").getPath());
    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_settings));
    Activity settings = Host.startNext(main);
    settings.onOptionsItemSelected(new RoboMenuItem(R.id.cmd_about));
    Activity about = Host.startNext(settings);
    assertEquals("RAR 6.02 build 98", text(about, R.id.about_rar_version));
    assertEquals("Copyright 2014-" + RarJni.libGetBuildYear(), text(about, R.id.about_rar_copyright));
    // With no purchase set, the purchase and translator lines are hidden.
    assertEquals(View.GONE, about.findViewById(R.id.about_rar_purchase).getVisibility());
    assertEquals(View.GONE, about.findViewById(R.id.about_translator).getVisibility());
    about.findViewById(R.id.btnok).performClick();
    assertTrue(about.isFinishing());

    // The purchase is held by a singleton, so finally clears it for the tests that follow.
    RarPurchase.getInstance().setPurchase("Licence", null);
    try {
      about = Robolectric.buildActivity(AboutRAR.class).setup().get();
      assertEquals(View.VISIBLE, about.findViewById(R.id.about_rar_purchase).getVisibility());
      assertEquals("Licence", text(about, R.id.about_rar_purchase));
    } finally {
      RarPurchase.getInstance().setPurchase(null, null);
    }
  }

  @Test
  public void benchmarkShowsProgressUntilStopped() throws Exception {
    MainActivity main = Start.launch(tmp.newFolder("start").getPath());
    main.onOptionsItemSelected(new RoboMenuItem(R.id.maincmd_benchmark));
    // The controller is kept so the screen can be paused, stopped and destroyed at the end.
    ActivityController<BackgroundCommand> controller = Robolectric.buildActivity(BackgroundCommand.class,
        shadowOf(main).peekNextStartedActivityForResult().intent).setup();
    Activity bench = controller.get();
    // The background task is found by its fragment tag, to read its flag and to call its API as
    // the engine would.
    BackgroundFragment task = (BackgroundFragment) ((BackgroundCommand) bench)
        .getSupportFragmentManager().findFragmentByTag("BckTask");
    // The thread spinner's first selection can restart the run: the clock moves on after that.
    Host.idleUntil(() -> !task.benchRestart && !text(bench, R.id.bckcmd_processed).isEmpty()
        && text(bench, R.id.bckcmd_curspeed).matches("\\d.*"));
    // Robolectric's clock is moved on 3 seconds, so the elapsed time can reach 00:00:03.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // A plain string comparison works because the time is fixed-width hh:mm:ss.
    Host.idleUntil(() -> text(bench, R.id.bckcmd_elapsedtime).compareTo("00:00:03") >= 0);
    assertEquals(StrF.st(R.string.layout_btn_no), text(bench, R.id.bckcmd_errors));
    bench.findViewById(R.id.btnhelp).performClick();
    assertEquals("benchmark.html", help(bench));

    // The engine's final result shows the resulting speed and lets the screen turn off.
    task.api.benchmarkProgress(5 << 20, 1000, 2048, false);
    idle();
    assertTrue(text(bench, R.id.bckcmd_resspeed).matches("[\\d ]+"));
    // After that result the keep-screen-on flag is cleared.
    assertEquals(0, bench.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // A call with the last argument true makes the errors field read yes.
    task.api.benchmarkProgress(0, 0, 0, true);
    idle();
    assertEquals(StrF.st(R.string.yes), text(bench, R.id.bckcmd_errors));

    bench.findViewById(R.id.btncancel).performClick();
    // Cancel finishes the screen; the wait lets posted work run until it is finishing.
    Host.idleUntil(bench::isFinishing);
    // An update the engine posts just before the screen goes away is dropped.
    Thread engine = new Thread(() -> task.api.benchmarkProgress(6 << 20, 1000, 2048, false));
    engine.start();
    // The thread is joined, so its update is posted before the screen is destroyed.
    engine.join();
    controller.pause().stop().destroy();
    // The update is run after the destroy and must not fail the test.
    idle();
  }
}
