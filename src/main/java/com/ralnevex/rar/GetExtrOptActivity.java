/*
 * Collects extraction options from the user (destination path, overwrite mode and four flags) and
 * returns them to the caller as Intent extras. onCreate fills the path from the "destpath" extra,
 * builds folder autocomplete and loads defaults from shared preferences through readSavedSettings,
 * which btnsave_clicked writes back under the same keys. The path can be typed, picked in the
 * Browse activity (request 3) or chosen from a PopupList of proposed paths (request 39). Both
 * results come back through onActivityResult. btnok_clicked resolves a relative path against
 * "curdir", records it in the path history and finishes with RESULT_OK.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetExtrOptActivity extends AppCompatActivity {

    /**
     * Preference keys shared by readSavedSettings and btnsave_clicked; renaming one makes earlier
     * saved values unreachable.
     */
    static final String KEY_OVR_MODE = "extrovrmode";
    static final String KEY_KEEP_BROKEN = "extrkeepbroken";
    static final String KEY_NO_PATH = "extrnopath";
    static final String KEY_SUBFOLDERS = "extrsubfolders";
    static final String KEY_DISPEXT = "extrdispextr";

    /**
     * Carried across activity recreation by onSaveInstanceState and onCreate.
     */
    private int pathType;

    /**
     * Static so a LibCmdData can be filled without this screen. When nothing is saved, overwrite
     * mode is '?' and displayExtracted is true, while the other flags are false.
     */
    public static void readSavedSettings(RarJni.LibCmdData cmdSettings)
    {
        SharedPreferences SP = SystemF.getSharedPref();
        cmdSettings.overwriteMode = SP.getInt(KEY_OVR_MODE, '?');
        cmdSettings.keepBroken = SP.getBoolean(KEY_KEEP_BROKEN, false);
        cmdSettings.noPath = SP.getBoolean(KEY_NO_PATH, false);
        cmdSettings.arcToSubfolders = SP.getBoolean(KEY_SUBFOLDERS, false);
        cmdSettings.displayExtracted = SP.getBoolean(KEY_DISPEXT, true);
    }

    private void restoreSavedSettings()
    {
        RarJni.LibCmdData cmdSettings = new RarJni.LibCmdData();
        readSavedSettings(cmdSettings);

        RadioGroup group = (RadioGroup)findViewById(R.id.getextr_overwrite_group);

        // Only 'Y' and 'N' select a button; '?' or any other stored value leaves the group as the
        // layout defines it.
        if (cmdSettings.overwriteMode == 'Y')
            group.check(R.id.getextr_overwrite_all);
        if (cmdSettings.overwriteMode == 'N')
            group.check(R.id.getextr_overwrite_skip);

        ((CheckBox)findViewById(R.id.getextr_keepbroken)).setChecked(cmdSettings.keepBroken);
        ((CheckBox)findViewById(R.id.getextr_nopath)).setChecked(cmdSettings.noPath);
        ((CheckBox)findViewById(R.id.getextr_arctosubfolders)).setChecked(cmdSettings.arcToSubfolders);
        ((CheckBox)findViewById(R.id.getextr_displextracted)).setChecked(cmdSettings.displayExtracted);
    }

    /**
     * Suggests subfolders of the directory part of the typed path, falling back one level up when
     * that directory cannot be listed.
     */
    @SuppressWarnings("Convert2Diamond")
    private void setDestPathAutocomplete() {

        AutoCompleteTextView path = (AutoCompleteTextView)findViewById(R.id.getextr_destpath);
        String dir = PathF.removeNameFromPath(path.getText().toString());
        // An empty directory part falls back to the root so there is always something to list.
        if (dir.isEmpty()) dir = "/";

        List<String> suggestions = new ArrayList<String>();

        File[] files = new File(dir).listFiles();
        // listFiles returns null for a path that is not a readable directory; only one extra level
        // up is tried.
        if (files == null)
        {
            dir = PathF.removeNameFromPath(dir);
            if (dir.isEmpty()) dir = "/";
            files = new File(dir).listFiles();
        }

        if (files != null)
            for (File file : files)
                if (file.isDirectory())
                {
                    suggestions.add(
                            PathF.addEndSlash(dir) +
                            file.getName());
                    // The check runs after adding, so up to 17 entries are kept, and which ones
                    // depends on listFiles order, not on sorting.
                    if (suggestions.size() > 16 /* suggestion number limit */)
                        break;
                }

        // Sorting happens after truncation, so it orders only the entries kept.
        Collections.sort(suggestions);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, suggestions);

        path.setAdapter(adapter);
    }

    public void btnbrowse_clicked(View view)
    {
        Intent intent = new Intent(this, Browse.class);
        intent.putExtra("browseflonly", true);
        intent.putExtra("browsetitle", R.string.browse_for_folder);
        String browsesrc =
                ((EditText)findViewById(R.id.getextr_destpath)).getText().toString();
        // Drops trailing components until the path exists or is at most one character long, so the
        // loop ends even when nothing exists.
        while (browsesrc.length() > 1 && !new ExFile(browsesrc).exists())
            browsesrc = PathF.removeNameFromPath(browsesrc);
        intent.putExtra("browsesrc", browsesrc);
        // Request code 3 is matched in onActivityResult.
        startActivityForResult(intent, 3);
    }

    public void btncancel_clicked(View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds a list of candidate destinations with an icon for each and shows it in PopupList; the
     * choice returns as request 39.
     */
    public void btndestpath_clicked(View view)
    {
        SharedPreferences sp = SystemF.getSharedPref();
        Intent intent = getIntent();

        String arcname = intent.getStringExtra("appendname");
        String curdir = intent.getStringExtra("curdir");

        List<String> list = SystemF.prefStringsRead(sp, "ExtrPathHistory");

        // LinkedHashMap drops duplicate paths and keeps first-insertion order. A later put of the
        // same path keeps its position but replaces its icon, so a history entry equal to the
        // current folder shows the folder icon.
        Map<String, Integer> pathset = new LinkedHashMap<>();

        for (String str : list) pathset.put(str, R.drawable.ic_small_history);


        String def_folder = sp.getString("prefs_def_extr_folder",
                SettingsActivity.getInitExtrFolder());

        // The default folder is offered only when it is set and the default extraction mode is not
        // "Never".
        if (!def_folder.isEmpty() &&
                !sp.getString("prefs_def_extr_mode", "").equals("Never"))
        {
            // Each location is offered twice: with the archive name appended and bare.
            pathset.put(
                    PathF.addEndSlash(def_folder) +
                    arcname, R.drawable.ic_small_defpath);
            pathset.put(def_folder, R.drawable.ic_small_defpath);
        }

        pathset.put(
                PathF.addEndSlash(curdir) +
                arcname, R.drawable.ic_small_folder_open);
        pathset.put(curdir, R.drawable.ic_small_folder_open);

        // Only non-internal dirs with both paths known are offered. The card root is used when the
        // entire card is writable or the device is USB; otherwise fileDir is used.
        for (ExternalCard.ExDirItem dir : ExternalCard.getDirList())
            if (!dir.intCard && dir.rootDir != null && dir.fileDir != null)
            {
                String exdir;
                if (ExternalCard.isEntireCardWritable() || dir.usb)
                    exdir = dir.rootDir;
                else
                    exdir = dir.fileDir;

                int icon = dir.usb ?
                        R.drawable.ic_small_usb :
                        R.drawable.ic_small_sdcard;

                pathset.put(
                        PathF.addEndSlash(exdir) +
                        arcname, icon);
                pathset.put(exdir, icon);
            }


        // Removes an entry exactly equal to the text already in the field, so the current value is
        // not proposed again.
        pathset.remove(
                ((EditText)findViewById(R.id.getextr_destpath)).
                        getText().toString());


        Intent listintent = new Intent(this, PopupList.class);

        // strlist and intlist come from the same map, so their indices line up.
        listintent.putStringArrayListExtra(
                "strlist", new ArrayList<>(pathset.keySet()));

        listintent.putIntegerArrayListExtra(
                "intlist", new ArrayList<>(pathset.values()));

        listintent.putExtra("popuptitle",
                StrF.st(R.string.proposed_paths));

        listintent.putExtra("helptopic",
                "extract_proposed_paths.html");


        startActivityForResult(listintent, 39);
    }

    public void btnhelp_clicked(View view)
    {
        Intent helpintent = new Intent(this, Help.class);
        helpintent.putExtra("helptopic", "extract_options.html");
        startActivity(helpintent);
    }

    public void btnok_clicked(View view)
    {
        Intent result = new Intent();

        String destpath =
                ((EditText)findViewById(R.id.getextr_destpath)).getText().toString();

        // A relative path is taken as relative to the caller's current folder.
        if (!PathF.isFullPath(destpath))
            destpath = PathF.addEndSlash(getIntent().getStringExtra("curdir")) +
                    destpath;

        result.putExtra("destpath", destpath);

        SharedPreferences sp = SystemF.getSharedPref();
        // Path history is kept unless the preference is off; btndestpath_clicked reads the same
        // "ExtrPathHistory" key.
        if (sp.getBoolean("prefs_extr_folder_history", true))
            SystemF.prefStringsAppend("ExtrPathHistory", destpath, 3);

        // Overwrite mode uses the same character codes as the saved preference: 'Y' overwrites
        // all, 'N' skips, '?' otherwise.
        int ovrmode = '?';
        if (((RadioButton)findViewById(R.id.getextr_overwrite_all)).isChecked())
            ovrmode = 'Y';
        if (((RadioButton)findViewById(R.id.getextr_overwrite_skip)).isChecked())
            ovrmode = 'N';

        result.putExtra("ovrmode", ovrmode);

        result.putExtra("keepbrk",
                ((CheckBox)findViewById(R.id.getextr_keepbroken)).
                        isChecked());

        result.putExtra("nopath",
                ((CheckBox)findViewById(R.id.getextr_nopath)).
                        isChecked());

        result.putExtra("arctosubf",
                ((CheckBox)findViewById(R.id.getextr_arctosubfolders)).
                        isChecked());

        result.putExtra("dispextr",
                ((CheckBox)findViewById(R.id.getextr_displextracted)).
                        isChecked());

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Stores the current choices as defaults for readSavedSettings; it does not close the screen.
     */
    public void btnsave_clicked(View view)
    {
        SharedPreferences.Editor spe = SystemF.getSharedPref().edit();

        int val = '?';
        if (((RadioButton)findViewById(R.id.getextr_overwrite_all)).isChecked())
            val = 'Y';
        if (((RadioButton)findViewById(R.id.getextr_overwrite_skip)).isChecked())
            val = 'N';
        spe.putInt(KEY_OVR_MODE, val);

        spe.putBoolean(KEY_KEEP_BROKEN,
                ((CheckBox)findViewById(R.id.getextr_keepbroken)).
                        isChecked());

        spe.putBoolean(KEY_NO_PATH,
                ((CheckBox)findViewById(R.id.getextr_nopath)).
                        isChecked());

        CheckBox c = (CheckBox)findViewById(R.id.getextr_arctosubfolders);
        // For a single archive onCreate disables this box, so the saved value stays unchanged
        // instead of taking the forced state.
        if (c.isEnabled())
            spe.putBoolean(KEY_SUBFOLDERS, c.isChecked());

        spe.putBoolean(KEY_DISPEXT,
                ((CheckBox)findViewById(R.id.getextr_displextracted)).
                        isChecked());

        // apply commits to memory at once and writes to disk in the background.
        spe.apply();

        Toast toast = Toast.makeText(this,
                R.string.saved_as_default, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    String destpath = data.
                            getStringExtra("browseres");
                    AutoCompleteTextView destpathview =
                            (AutoCompleteTextView)findViewById(R.id.getextr_destpath);
                    // Detaching the adapter keeps setText from filtering and popping up the old
                    // suggestions; a fresh list for the new folder is built afterwards.
                    destpathview.setAdapter(null);
                    destpathview.setText(destpath);
                    destpathview.setSelection(destpathview.getText().length());
                    setDestPathAutocomplete();
                    // The break sits inside the if, so a cancelled browse falls into case 39,
                    // whose resultCode check also fails and nothing happens.
                    break;
                }
            case 39:
                if (resultCode == RESULT_OK) {
                    EditText proposedPath =
                            (EditText)findViewById(R.id.getextr_destpath);
                    String str = data.getStringExtra("resstr");
                    // Clearing and then appending leaves the chosen path as the only content.
                    proposedPath.setText("");
                    proposedPath.append(str);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        SystemF.setTheme(this, 2);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getextropt);

        // Restores pathType only when the activity is recreated.
        if (savedInstanceState != null)
            pathType = savedInstanceState.getInt("pathType");

        Intent intent = getIntent();
        EditText pathview =
                ((EditText) findViewById(R.id.getextr_destpath));
        // The initial destination comes from the caller's "destpath" extra.
        pathview.append(intent.getStringExtra("destpath"));

        // With a single archive, extracting archives to separate subfolders does not apply, so the
        // option is disabled.
        if (intent.getBooleanExtra("singlearc", false))
        {
            CheckBox arctosubfolders = (CheckBox)findViewById(R.id.getextr_arctosubfolders);
            arctosubfolders.setEnabled(false);
        }

        setDestPathAutocomplete();

        // Runs after the layout is inflated, since it sets widgets found by id.
        restoreSavedSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button cancels the same way as the Cancel button.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("pathType", pathType);
    }
}
