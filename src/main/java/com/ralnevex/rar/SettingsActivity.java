/*
 * Hosts the settings screens. The activity shows SettingsFragment, and its four category
 * preferences open the interface, file list, paths and other pages through setFragment. The
 * options menu offers About and a Help entry whose topic depends on the fragment currently in the
 * content frame. The paths page shows the start and default extraction folders as summaries and
 * launches Browse with request codes 37 and 38. When a folder comes back, it writes it to the
 * matching preference key. The root page fills the archive charset list from CharToWide and falls
 * back to its default locale when nothing is stored.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity
{
  /**
   * Builds the initial extraction folder as a "rar" subfolder of the external storage root.
   * PathF.addEndSlash supplies the separator before the name is appended. The paths page uses this
   * as the default when no value is stored.
   */
  public static String getInitExtrFolder()
  {
    return PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath()) + "rar";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Type 0 reaches the default branch of SystemF.setTheme, the plain theme with an action bar.
    // It is set before super.onCreate.
    SystemF.setTheme(this, 0);

    // Display the fragment as the main content.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // The root page replaces whatever is in settings_content_frame, and that frame is the one the
    // help lookup inspects.
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.settings_content_frame, new SettingsFragment());
    fragmentTransaction.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The base class result is ignored and true is always returned.
    super.onOptionsItemSelected(item);
    switch (item.getItemId())
    {
    case R.id.cmd_help:
      // Display help for the settings page currently shown.
      Fragment sf = getSupportFragmentManager().findFragmentById(R.id.settings_content_frame);

      // The root page, or any other fragment, falls back to the general settings topic. The page
      // classes are distinct, so at most one instanceof test matches.
      String helpTopic = "settings.html";
      if (sf instanceof InterfaceSettingsFragment)
        helpTopic = "settings_interface.html";
      if (sf instanceof FilelistSettingsFragment)
        helpTopic = "settings_filelist.html";
      if (sf instanceof PathsSettingsFragment)
        helpTopic = "settings_paths.html";
      if (sf instanceof OtherSettingsFragment)
        helpTopic = "settings_other.html";

      // Help receives the page name in the "helptopic" extra.
      Intent help = new Intent(this, Help.class);
      help.putExtra("helptopic", helpTopic);
      startActivity(help);

      break;

    case R.id.cmd_about:
      startActivity(new Intent(this, AboutRAR.class));
      break;
    }
    return true;
  }

  /**
   * Page built purely from preferences_other.
   */
  public static class OtherSettingsFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences_other, rootKey);
    }
  }

  /**
   * Page for the two folder settings. The folders are chosen in Browse rather than typed.
   */
  public static class PathsSettingsFragment extends PreferenceFragmentCompat
  {
    /**
     * Browse returns the folder in "browseres". Only RESULT_OK updates the summary and the stored
     * value, under the same key the Preference uses, so both stay in step. Cancelled results and
     * other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode)
      {
      case 37: // Start folder.
        if (resultCode == RESULT_OK)
        {
          String newFolder = data.getStringExtra("browseres");
          Preference startFolder = findPreference("prefs_start_folder");
          startFolder.setSummary(newFolder);
          SharedPreferences sharedPref = SystemF.getSharedPref();
          SharedPreferences.Editor prefEdit = sharedPref.edit();
          prefEdit.putString("prefs_start_folder", newFolder);
          prefEdit.apply();
        }
        break;

      case 38: // Default extraction folder.
        if (resultCode == RESULT_OK)
        {
          String newFolder = data.getStringExtra("browseres");
          Preference defExtrFolder = findPreference("prefs_def_extr_folder");
          defExtrFolder.setSummary(newFolder);
          SharedPreferences sharedPref = SystemF.getSharedPref();
          SharedPreferences.Editor prefEdit = sharedPref.edit();
          prefEdit.putString("prefs_def_extr_folder", newFolder);
          prefEdit.apply();
        }
        break;
      }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences_paths, rootKey);
      final SharedPreferences sharedPref = SystemF.getSharedPref();

      // The summary defaults to the external storage root while no start folder is stored.
      String start_folder = sharedPref.getString("prefs_start_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
      Preference prefStartFolder = findPreference("prefs_start_folder");
      prefStartFolder.setSummary(start_folder);
      prefStartFolder. setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
          Intent intent = new Intent(getActivity(), Browse.class);
          intent.putExtra("browseflonly", true);
          intent.putExtra("browsetitle", R.string.browse_for_folder);
          // The stored value is re-read on each click rather than taken from start_folder, so
          // after a browse result Browse opens at the newly chosen folder.
          intent.putExtra("browsesrc", sharedPref.getString("prefs_start_folder", Environment.getExternalStorageDirectory().getAbsolutePath()));
          // Started from the fragment, so the result with code 37 comes back to this fragment's
          // onActivityResult.
          startActivityForResult(intent, 37);
          return true;
        }
      });

      String prefdefextrfolder = sharedPref.getString("prefs_def_extr_folder", getInitExtrFolder());
      Preference prefDefExtrFolder = findPreference("prefs_def_extr_folder");
      prefDefExtrFolder.setSummary(prefdefextrfolder);
      prefDefExtrFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
          Intent intent = new Intent(getActivity(), Browse.class);
          intent.putExtra("browseflonly", true);
          intent.putExtra("browsetitle", R.string.browse_for_folder);
          intent.putExtra("browsesrc", sharedPref.getString("prefs_def_extr_folder", getInitExtrFolder()));
          // Request code 38 is routed to the default extraction folder case.
          startActivityForResult(intent, 38);
          return true;
        }
      });
    }
  }

  /**
   * Page built purely from preferences_filelist.
   */
  public static class FilelistSettingsFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences_filelist, rootKey);
    }
  }

  /**
   * Page built purely from preferences_interface.
   */
  public static class InterfaceSettingsFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences_interface, rootKey);
    }
  }

  /**
   * Root page. It links the category pages and fills the archive charset choices.
   */
  public static class SettingsFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences, rootKey);

      // These classes are the ones the help lookup in onOptionsItemSelected tests for, so each
      // page opened here gets its own help topic.
      findPreference("prefs_interface").setFragment(InterfaceSettingsFragment.class.getName());
      findPreference("prefs_filelist").setFragment(FilelistSettingsFragment.class.getName());
      findPreference("prefs_paths").setFragment(PathsSettingsFragment.class.getName());
      findPreference("prefs_other").setFragment(OtherSettingsFragment.class.getName());

      CharToWide charToWide = new CharToWide();
      Map<?, ?> encodings = charToWide.getLocaleNames();
      // Map keys become the displayed names and map values the stored values. ListPreference shows
      // entry i for stored value i.
      CharSequence[] map_keys = encodings.keySet().toArray(new CharSequence[0]);
      CharSequence[] map_values = encodings.values().toArray(new CharSequence[0]);

      ListPreference list = (ListPreference) findPreference("prefs_arc_charset");
      list.setEntries(map_keys);
      list.setEntryValues(map_values);

      String default_encoding = charToWide.getDefaultLocale();
      // The default is set after the preferences have already been attached, so it does not write
      // a stored value. The explicit setValue below covers the case where nothing is stored yet.
      list.setDefaultValue(default_encoding);

      if (list.getValue() == null)
        list.setValue(default_encoding);
    }
  }
}
