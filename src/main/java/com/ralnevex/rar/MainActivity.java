/*
 * The main screen of a file and archive browser. It routes menu items, keyboard shortcuts and the
 * results of launched activities to a FileListViewer and to command helpers such as CmdAdd,
 * CmdExtract and CmdDelete. onCreate builds the drawer and toolbar, checks the native library and
 * storage access, then either reads files or passes the launch intent to OpenExternalFile.
 * Commands usually start a dialog or activity whose result returns through onActivityResult into
 * onCommandResult, which refreshes, navigates or finishes by request code. The closeOnDone flag
 * makes the activity finish after a single add or extract started for files from another app.
 */
package com.ralnevex.rar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavDrawer.Callback {
    /**
     * Holds the current folder or open archive, the selection and arcMode; nearly every command
     * reads its state from here.
     */
    FileListViewer listViewer;
    NavDrawer navDrawer;
    /**
     * The same instance is passed into the FileListViewer constructor, so both share one
     * external-open state.
     */
    OpenExternalFile openExternal;
    /**
     * Keeps the storage permission request from repeating when the activity is recreated while the
     * system dialog is shown; it is saved under "reqPrmDlg" and cleared when the permission result
     * arrives.
     */
    private boolean alreadyAskedForStoragePermission = false;
    /**
     * Time of the last back press that stepped back through the viewer's history, used to detect
     * quick repeated presses.
     */
    private long prevBackTime;
    /**
     * Counts back presses that came less than 2000 ms after the previous one; onBackPressed uses
     * it to decide on the long-press hint.
     */
    private int quickBackCount;
    /**
     * Set when another app sends files to be archived or extracted, so the activity finishes once
     * that one command completes or is cancelled; it is saved and restored with the instance
     * state.
     */
    private boolean closeOnDone;

    /**
     * onKeyDown posts backButtonRunnable for a held back key and onKeyUp removes it, so doFinish
     * runs only if the key stays down past the long press timeout.
     */
    Handler backHandler = new Handler();
    Runnable backButtonRunnable = new Runnable() {
        @Override
        public void run() {
            doFinish();
        }
    };


    static {
        // Runs once when the class loads. A load failure sets a flag instead of crashing, and
        // onCreate checks that flag to show an error dialog before doing any file work.
        try {
            System.loadLibrary("ralnevex_rar");
        } catch (UnsatisfiedLinkError e) {
            App.ctx().libLoadError = true;
        }
    }


    /**
     * Deletes temporary files made for external opens and resets the shared password cache. It is
     * called on both exit paths: doFinish and the last back press in onBackPressed.
     */
    private void cleanTempData() {
        OpenExternalFile.deleteTempFiles();
        PasswordCache.getInstance().reset();
    }


    /**
     * Common exit used by the exit command, long back press, error dialogs and closeOnDone, so
     * temporary data is cleared before the activity finishes.
     */
    private void doFinish() {
        cleanTempData();
        finish();
    }


    /**
     * Dispatches an R.id menu command; both onOptionsItemSelected and the keyboard shortcuts in
     * onKeyUp call it. Most branches only open a dialog or activity, and the actual work happens
     * later in onCommandResult under that caller's request code.
     */
    void doMenuCommand(int cmd) {
        switch (cmd) {
            case R.id.maincmd_add: {
                // Adding files is refused while an archive is open; the user must leave archive
                // mode first.
                if (listViewer.arcMode) {
                    Toast.makeText(MainActivity.this,
                            R.string.close_arcmode, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The selection is prepared with autoSelectAll before getSelected reads it. Add
                // and info pass false, extract and test pass true, and several results in
                // onCommandResult call autoUnselectAll afterwards.
                listViewer.autoSelectAll(false);
                CmdAdd.getArcName(MainActivity.this, listViewer.getSelected(true), listViewer.getDir());
                break;
            }

            case R.id.maincmd_extract: {
                listViewer.autoSelectAll(true);
                // getSelected(arcMode) returns archive entry names when an archive is open and
                // file names otherwise, so extraction works from both views.
                CmdExtract.getExtrOpt(MainActivity.this, listViewer.getArcName(),
                        listViewer.getSelected(listViewer.arcMode));
                break;
            }

            case R.id.maincmd_delete: {
                if (listViewer.arcMode) {
                    // Inside an archive, deletion is allowed only when arcInfo.arcFormat is 0 or
                    // 1; any other value shows a warning dialog under request code 46 and stops.
                    int format = listViewer.arcInfo.arcFormat;
                    if (format != 0 && format != 1) {
                        MessageBox.show(MainActivity.this, 0,
                                StrF.st(R.string.warning), StrF.st(R.string.error_rar_zip_only),
                                46);
                        break;
                    }
                }
                // Writability is checked against the archive file in archive mode and the current
                // folder otherwise; when it returns false, no confirmation is asked.
                if (ExternalCard.isPathWritableInfo(this,
                        listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir)) {
                    CmdDelete.askDelete(MainActivity.this, listViewer);
                }
                break;
            }

            case R.id.maincmd_repair: {
                if (listViewer.arcMode) {
                    // Repair uses the same format rule as delete: only arcFormat 0 or 1 gets past
                    // this check inside an archive.
                    int format = listViewer.arcInfo.arcFormat;
                    if (format != 0 && format != 1) {
                        MessageBox.show(MainActivity.this, 0,
                                StrF.st(R.string.warning), StrF.st(R.string.error_rar_zip_only),
                                46);
                        break;
                    }
                }
                // The confirmation result comes back as request code 16, where CmdRepair.doRepair
                // does the work.
                CmdRepair.askRepair(MainActivity.this, listViewer);
                break;
            }

            case R.id.maincmd_test: {
                listViewer.autoSelectAll(true);
                // Testing reuses the extraction path with an empty destination and no options
                // intent.
                CmdExtract.doOptExtract(MainActivity.this, listViewer.getArcName(), "",
                        listViewer.getSelected(listViewer.arcMode), null);
                break;
            }

            case R.id.maincmd_paste: {
                ContextMenu.doPaste(this, listViewer);
                break;
            }

            case R.id.maincmd_close_paste: {
                // Clearing the flag and invalidating the menu makes onPrepareOptionsMenu show the
                // normal items again.
                Clipboard.getInstance().showToolbar = false;
                supportInvalidateOptionsMenu();
                break;
            }

            case R.id.maincmd_settings: {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // Request code 21 makes onCommandResult refresh, clear disabled histories and
                // recreate the activity.
                startActivityForResult(intent, 21);
                break;
            }

            case R.id.maincmd_help: {
                Intent intent = new Intent(MainActivity.this, Help.class);
                intent.putExtra("helptopic", "contents.html");
                startActivity(intent);
                break;
            }

            case R.id.maincmd_exit: {
                doFinish();
                break;
            }

            case R.id.maincmd_send: {
                // Sends the selected items, together with the archive name and folder when an
                // archive is open.
                listViewer.openExternal.sendFiles(listViewer.getArcName(),
                        listViewer.getArcDir(), listViewer.getSelected(false));
                break;
            }

            case R.id.maincmd_benchmark: {
                // Runs the benchmark in BackgroundCommand with operation type 7 and empty command
                // data.
                RarJni.LibCmdData libCmdData = new RarJni.LibCmdData();
                Intent intent = new Intent(MainActivity.this, BackgroundCommand.class);
                intent.putExtra("cmdoptype", 7);
                intent.putExtra("cmddata", libCmdData);
                startActivityForResult(intent, 18);
                break;
            }

            case R.id.maincmd_info: {
                // In archive mode the archive's own arcInfo is shown; otherwise information is
                // built from the selected files.
                if (listViewer.arcMode) {
                    InfoArchive.showInfo(
                            MainActivity.this,
                            listViewer.getArcName(),
                            listViewer.arcInfo
                    );
                } else {
                    listViewer.autoSelectAll(false);
                    InfoFiles.showInfo(MainActivity.this, listViewer.getSelected(false));
                }
                break;
            }
        }
    }


    /**
     * Refreshes the list; dirChanged and preservePosition are passed straight to
     * FileListViewer.update.
     */
    public void update(boolean dirChanged, boolean preservePosition) {
        listViewer.update(dirChanged, preservePosition);
    }


    // Create menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Shows one of two disjoint item sets: the full command set normally, or only paste and
     * close-paste while the clipboard toolbar is active. Each id listed must exist in R.menu.main,
     * since findItem results are used directly.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean pasteMode = Clipboard.getInstance().showToolbar;
        int itemsNormal[] = new int[]{R.id.maincmd_add, R.id.maincmd_extract,
                R.id.maincmd_delete, R.id.maincmd_test, R.id.maincmd_repair, R.id.maincmd_benchmark,
                R.id.maincmd_settings, R.id.maincmd_help, R.id.maincmd_exit,
                R.id.maincmd_send, R.id.maincmd_info};
        for (int item : itemsNormal)
            menu.findItem(item).setVisible(!pasteMode);
        int itemsPasteMode[] = new int[]{R.id.maincmd_close_paste, R.id.maincmd_paste};
        for (int item : itemsPasteMode)
            menu.findItem(item).setVisible(pasteMode);

        // In paste mode the paste item's title comes from the clipboard, so it changes with what
        // was copied or cut.
        if (pasteMode)
            menu.findItem(R.id.maincmd_paste).setTitle(
                    Clipboard.getInstance().getPasteTitle());

        return true;
    }


    // Process selected menu item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button press first; if it handles it, no command runs.
        if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        super.onOptionsItemSelected(item);
        // Commands are ignored until the file list has loaded, but the item is still reported as
        // handled.
        if (listViewer.fileList == null) {
            return true; // File list is not loaded yet.
        }

        doMenuCommand(item.getItemId());
        return true;
    }


    @Override
    public void navigationEvent(int groupNumber, int childNumber, String itemText) {
        // Drawer item clicks are handled entirely by the list viewer.
        listViewer.navigationEvent(groupNumber, childNumber, itemText);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle has to be told about configuration changes so its icon stays in step.
        navDrawer.mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated afterwards use it.
        SystemF.setTheme(this, 1);

        super.onCreate(savedInstanceState);


        // Exit if we are started from a launcher shortcut while another
        // instance is already running.

        if (!isTaskRoot()) {
            // The activity finishes only when all of these hold: nonzero flags, a non-null MAIN
            // action and the LAUNCHER category. Other intents reaching a non-root instance carry
            // on normally.
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.getFlags() != 0 &&
                    action != null &&
                    intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }


        // This call populates settings content.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // The drawer wraps the main layout, and init runs after setContentView because it works on
        // the inflated views.
        navDrawer=new NavDrawer(this);
        setContentView(navDrawer.getContentView(R.layout.activity_main));
        navDrawer.init();

        RarPurchase.getInstance().init(this);


        TextView txtStatus =
                (TextView) findViewById(R.id.mainlist_status);
        SystemF.scaleFont(this, txtStatus);

        txtStatus =
                (TextView) findViewById(R.id.mainlist_status_right);
        SystemF.scaleFont(this, txtStatus);


        // Set up the custom toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Icon settings are loaded here and loaded again after the settings screen returns.
        GetIcon.getInstance().setConfig();


        // openExternal has to exist before listViewer because the viewer's constructor takes it.
        openExternal = new OpenExternalFile(this);
        listViewer = new FileListViewer(this, openExternal);


        // If the native library failed to load, only an error dialog is shown, and its request
        // code 45 leads to doFinish. Permission checks and file loading are skipped.
        if (App.ctx().libLoadError) {
            MessageBox.show(this, 0, StrF.st(R.string.error_title),
                    StrF.st(R.string.error_rarlib_load), 45);
            return;
        }


        if (savedInstanceState != null) {
            alreadyAskedForStoragePermission =
                    savedInstanceState.getBoolean("reqPrmDlg", false);
        }
        // From API 30, all-files access is requested through the system settings screen.
        // updateOnResume asks the viewer to reload when the user comes back from that screen.
        if (android.os.Build.VERSION.SDK_INT>=30) {
            if (!Environment.isExternalStorageManager()) {
                listViewer.updateOnResume = true;
                Toast.makeText(this, R.string.all_files_access_info, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            // Below API 30 the runtime write permission is requested only on API 23 and later,
            // when storage is not scoped, when not already asked, and when it is not yet granted.
            if (!ExFile.isScoped()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !alreadyAskedForStoragePermission
                    && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The flag is set before the request so a recreation during the dialog does not
                // request again.
                alreadyAskedForStoragePermission = true;
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // On a fresh start, a launch from recent apps just reads files; any other launch lets
        // openExternal inspect the intent for files or archives to open.
        if (savedInstanceState == null) {
            if ((getIntent().getFlags() &
                    Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
                // Launched from the recent apps history.
                listViewer.readFiles();
            } else {
                openExternal.getSourceData(this);
            }
        } else {
            // On recreation the viewer, the external-open state and closeOnDone are restored from
            // the keys written in onSaveInstanceState.
            listViewer.setState(savedInstanceState);
            openExternal.setState(savedInstanceState);
            closeOnDone = savedInstanceState.getBoolean("closeOnDone");
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the toggle icon match whether the drawer is open.
        navDrawer.mDrawerToggle.syncState();
    }


    /**
     * Writes the state that onCreate reads back: the viewer's and openExternal's own keys, plus
     * "closeOnDone" and "reqPrmDlg".
     */
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        listViewer.saveState(savedInstanceState);
        openExternal.saveState(savedInstanceState);
        savedInstanceState.putBoolean("closeOnDone", closeOnDone);
        savedInstanceState.putBoolean("reqPrmDlg",
                alreadyAskedForStoragePermission);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Lets the viewer resume, which covers the reload requested through updateOnResume after
        // the settings screen.
        listViewer.activityResumed();
        RarPurchase.getInstance().activityResumed();
        AdsNotify.activityResumed(this);

        // Old temporary files are removed on every resume.
        CleanTemp.deleteOld(this, true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The current location is added to history only when the activity is actually finishing,
        // not on every pause.
        listViewer.activityPaused();
        AdsNotify.activityPaused();

        if (isFinishing()) {
            listViewer.historyAdd();
        }
    }


    /**
     * Back key: posts the finish runnable and starts tracking so onKeyLongPress can also fire.
     * Insert toggles selection at the focused item. Shift with up or down extends the selection,
     * and the boolean tells which direction.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Finish the activity if the back key is held longer than
                // the long press timeout. Releasing the key cancels it.
                backHandler.postDelayed(backButtonRunnable,
                        ViewConfiguration.getLongPressTimeout());
                event.startTracking();
                break;
            case KeyEvent.KEYCODE_INSERT:
                listViewer.focusSelect(true, false);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.isShiftPressed())
                    listViewer.focusSelect(false, keyCode == KeyEvent.KEYCODE_DPAD_UP);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    /**
     * Shortcuts fire on key release. Each Alt shortcut stores selectSingle(-1)'s result in
     * autoSelected and then runs the same doMenuCommand path as the menu item. Ctrl+C copies,
     * Ctrl+X cuts (true) and Ctrl+V pastes. These letter keys are consumed even without a
     * modifier.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Releasing back before the timeout cancels the pending finish, so a short press
                // falls through to onBackPressed.
                backHandler.removeCallbacks(backButtonRunnable);
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                listViewer.autoSelected = listViewer.selectSingle(-1);
                doMenuCommand(R.id.maincmd_delete);
                return true;
            case KeyEvent.KEYCODE_A:
                if (event.isCtrlPressed())
                    listViewer.selectAll(true);
                if (event.isAltPressed()) {
                    listViewer.autoSelected = listViewer.selectSingle(-1);
                    doMenuCommand(R.id.maincmd_add);
                }
                return true;
            case KeyEvent.KEYCODE_T:
                if (event.isAltPressed()) {
                    listViewer.autoSelected = listViewer.selectSingle(-1);
                    doMenuCommand(R.id.maincmd_test);
                }
                return true;
            case KeyEvent.KEYCODE_D:
                if (event.isAltPressed()) {
                    listViewer.autoSelected = listViewer.selectSingle(-1);
                    doMenuCommand(R.id.maincmd_delete);
                }
                return true;
            case KeyEvent.KEYCODE_E:
                if (event.isAltPressed()) {
                    listViewer.autoSelected = listViewer.selectSingle(-1);
                    doMenuCommand(R.id.maincmd_extract);
                }
                return true;
            case KeyEvent.KEYCODE_C:
                if (event.isCtrlPressed())
                    ContextMenu.doCopy(this, listViewer, false);
                return true;
            case KeyEvent.KEYCODE_V:
                if (event.isCtrlPressed())
                    ContextMenu.doPaste(this, listViewer);
                return true;
            case KeyEvent.KEYCODE_X:
                if (event.isCtrlPressed())
                    ContextMenu.doCopy(this, listViewer,true);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Back held past the system long press threshold closes the activity directly, bypassing
     * folder history.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise historyBack steps back through visited
        // locations and returns false when there is nowhere left to go.
        if (navDrawer.isOpen()) {
            navDrawer.close();
        } else {
            if (listViewer.historyBack()) {
                // Example: presses at 0 ms, 1500 ms and 2800 ms give counts 0, 1 and 2 (the first
                // press follows a long gap). When history then runs out, the count of 2 is above
                // 1, so the hint to long-press back is shown.
                long crntTime = System.currentTimeMillis();
                if (crntTime - prevBackTime < 2000) {
                    quickBackCount++;
                } else {
                    quickBackCount = 0;
                }
                prevBackTime = crntTime;
            } else {
                if (quickBackCount > 1) {
                    Hints.showHint(R.string.hint_long_back_close,
                            Hints.HINT_LONG_PRESS_TO_CLOSE, 5);
                }
                // Clears temporary data before the default back handling closes the activity.
                cleanTempData();
                super.onBackPressed();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Clearing the flag lets a later onCreate ask again.
            alreadyAskedForStoragePermission=false;
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and shows the explanation dialog with code 45, which finishes the activity.
            if (grantResults.length != 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listViewer.readFiles();
            } else {
                MessageBox.show(this, 0,
                        StrF.st(R.string.error_title),
                        StrF.st(R.string.file_access_permission_info), 45);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // ExFile gets the first chance at each result; only results it does not consume reach the
        // command dispatcher.
        if (ExFile.onActivityResult(this, requestCode, resultCode, intent)) {
            return;
        }
        onCommandResult(requestCode, resultCode, intent);
    }


    /**
     * Handles a finished dialog or activity by the request code its starter used. OK usually means
     * go on with the operation, and cancel usually means undo the automatic selection. gotoName is
     * shared by the folder-picker and paste cases.
     */
    public void onCommandResult(int requestCode, int resultCode,
                                Intent intent) {
        String gotoName = null;

        switch(requestCode) {
            case 1: { // Add options.
                // File watching stops before archiving begins. A cancel while closeOnDone is set
                // finishes, because the activity was opened only for this command.
                if (resultCode == Activity.RESULT_OK) {
                    listViewer.stopFileWatching();
                    CmdAdd.doOptAdd(MainActivity.this, listViewer, intent);
                } else if (closeOnDone) {
                    doFinish();
                }
                listViewer.autoUnselectAll();
                break;
            }
            case 2: { // Extract options.
                if (resultCode == Activity.RESULT_OK) {
                    listViewer.stopFileWatching();
                    CmdExtract.doOptExtract(this,listViewer.getArcName(),
                            listViewer.getArcDir(), listViewer.getSelected(
                                    listViewer.arcMode), intent);
                } else if (closeOnDone) {
                    doFinish();
                }
                // The list may not be loaded yet when extraction options were opened for files
                // from another app, so unselecting is guarded.
                if (listViewer.fileList != null)
                    listViewer.autoUnselectAll();
                break;
            }
            // After archiving, the list refreshes in place. On success it switches to the new
            // archive's folder if needed and focuses the archive.
            case 4: { // Archiving done.
                update(false, true);
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String arcName = intent.getStringExtra("arcname");
                    if (arcName != null) {
                        // The external-card notice appears only when the archive lands in the
                        // card's home folder and the whole card is not writable.
                        if (!ExternalCard.isEntireCardWritable() &&
                                ExternalCard.isCardHomeFolder(arcName)) {
                            OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
                        }
                        String arcFolder = PathF.removeNameFromPath(arcName);
                        if (!arcFolder.equals(listViewer.curDir)) {
                            listViewer.changeDir(arcFolder, true);
                        }
                        listViewer.goTo(arcName);
                    }
                }
                if (closeOnDone) {
                    doFinish();
                }
                break;
            }
            case 5: { // Extraction done.
                if (intent != null) {
                    String destPath = intent.getStringExtra("destpath");
                    // dispextr defaults to true when missing. When it is set, the list switches to
                    // the destination, with a toast only if that is a different folder and the
                    // activity will not close.
                    boolean dispExtr = intent.getBooleanExtra("dispextr", true);
                    if (destPath != null && !ExternalCard.isEntireCardWritable() &&
                            ExternalCard.isCardHomeFolder(destPath)) {
                        OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
                    }
                    if (dispExtr && destPath != null) {
                        if (!destPath.equals(listViewer.curDir) && !closeOnDone) {
                            Toast.makeText(this,
                                    String.format(StrF.st(R.string.open_extracted_folder), destPath),
                                    Toast.LENGTH_SHORT).show();
                        }
                        listViewer.changeDir(destPath, true);
                        String extrName = intent.getStringExtra("gotoname");
                        // A gotoname of "*" means no single item to focus.
                        if (extrName != null && !extrName.equals("*")) {
                            listViewer.goTo(PathF.pointToName(extrName));
                        }
                    } else {
                        // Without display, the current folder is refreshed and the destination's
                        // last name element is focused.
                        update(true, false);
                        if (destPath != null) {
                            listViewer.goTo(PathF.pointToName(destPath));
                        }
                    }
                } else {
                    update(true, false);
                }
                if (closeOnDone) {
                    doFinish();
                }
                break;
            }
            case 6: {
                listViewer.autoUnselectAll();
                break;
            }
            case 15: {
                if (resultCode == Activity.RESULT_OK) {
                    openExternal.doOpen();
                }
                break;
            }
            case 16: { // Repair confirmation.
                // On confirmation, watching stops and the repair runs; on cancel, the automatic
                // selection is undone.
                if (resultCode == Activity.RESULT_OK) {
                    listViewer.stopFileWatching();
                    CmdRepair.doRepair(this, listViewer);
                } else {
                    listViewer.autoUnselectAll();
                }
                break;
            }
            case 17: {
                // Like the archiving-done case, but it refreshes as a folder change and ignores
                // closeOnDone.
                update(true, true);
                if (resultCode == Activity.RESULT_OK) {
                    String arcName = intent.getStringExtra("arcname");
                    if (arcName != null) {
                        if (!ExternalCard.isEntireCardWritable() &&
                                ExternalCard.isCardHomeFolder(arcName)) {
                            OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
                        }
                        String arcFolder = PathF.removeNameFromPath(arcName);
                        if (!arcFolder.equals(listViewer.curDir)) {
                            listViewer.changeDir(arcFolder, true);
                        }
                        listViewer.goTo(arcName);
                    }
                }
                break;
            }
            case 44: { // Delete confirmation.
                // On confirmation, deletion runs on the selection in its current mode, either
                // archive entries or files.
                if (resultCode == Activity.RESULT_OK) {
                    listViewer.stopFileWatching();
                    CmdDelete.doDelete(MainActivity.this,
                            listViewer.getArcName(),
                            listViewer.getSelected(listViewer.arcMode));
                } else {
                    listViewer.autoUnselectAll();
                }
                break;
            }
            case 21: { // Settings.
                // recreate applies changed settings. The history lists whose options were turned
                // off are then saved as empty, and the icon configuration is reloaded.
                listViewer.update(false,true);
                recreate();

                // Clear histories which are disabled in settings.
                SharedPreferences sharedPref = SystemF.getSharedPref();
                if (!sharedPref.getBoolean("prefs_archistory", true)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    SystemF.prefStringsSave(editor, "ArcHistory", new ArrayList<String>());
                    editor.apply();
                }
                if (!sharedPref.getBoolean("prefs_extr_folder_history", true)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    SystemF.prefStringsSave(editor, "ExtrPathHistory", new ArrayList<String>());
                    editor.apply();
                }

                GetIcon.getInstance().setConfig();
                break;
            }
            case 8: { // Archive opened.
                boolean isError = true;
                if (resultCode == Activity.RESULT_OK) {
                    isError = false;
                }
                // openArchiveComplete returns false when the activity should close, which leads to
                // doFinish.
                if (!listViewer.openArchiveComplete(isError, intent)) {
                    doFinish();
                }
                break;
            }
            case 7: {
                update(false, true);
                break;
            }
            case 31: { // Mask selection.
                if (resultCode == Activity.RESULT_OK) {
                    // The mask comes from "resstr"; "maskselect" chooses select or unselect and
                    // defaults to select.
                    boolean select=intent.getBooleanExtra("maskselect",true);
                    String mask=intent.getStringExtra("resstr");

                    SelectionMenu.maskSelect(listViewer,mask,select);
                }
                break;
            }
            case 32: {
                if (resultCode == Activity.RESULT_OK) {
                    String arcName = intent.getStringExtra("arcname");
                    gotoName = intent.getStringExtra("foldername");
                    // If an archive name came back, it opens at the chosen folder; otherwise the
                    // list just changes folder.
                    if (arcName != null) {
                        listViewer.openArchive(arcName, gotoName);
                    } else {
                        listViewer.changeDir(gotoName, true);
                    }
                }
                break;
            }
            case 29: {
                if (resultCode == Activity.RESULT_OK) {
                    String folderName = intent.getStringExtra("foldername");
                    if (folderName != null) {
                        listViewer.changeDir(folderName, true);
                    }
                }
                break;
            }
            case 19: { // New folder.
                if (resultCode == Activity.RESULT_OK) {
                    String pathWithFolderName = intent.getStringExtra("foldername");
                    // The folder is created on disk only outside archive mode. In both modes the
                    // list refreshes and focuses the new name.
                    if (!listViewer.arcMode) {
                        NewFolder.createFileFolder(this, pathWithFolderName);
                    }
                    update(true, true);
                    listViewer.goTo(PathF.pointToName(pathWithFolderName));
                }
                break;
            }
            case 22: { // Rename.
                if (resultCode == Activity.RESULT_OK) {
                    // Refreshes in place and focuses the item under its new name.
                    String nameToGo = intent.getStringExtra("fname");
                    update(false, true);
                    listViewer.goTo(nameToGo);
                } else {
                    listViewer.autoUnselectAll();
                }
                break;
            }
            case 25: {
                if (resultCode == Activity.RESULT_OK) {
                    String nameToGo = intent.getStringExtra("fname");
                    if (nameToGo != null) {
                        listViewer.update(true, true);
                        listViewer.goTo(nameToGo);
                    }
                }
                listViewer.autoUnselectAll();
                break;
            }
            case 20: { // Paste.
                // OK and cancel are handled the same way, so the list refreshes and focuses
                // "fname" even when pasting was cancelled.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                    String destPath = null;
                    if (intent != null)
                        destPath = intent.getStringExtra("destpath");
                    if (destPath != null && !ExternalCard.isEntireCardWritable() &&
                            ExternalCard.isCardHomeFolder(destPath)) {
                        OneTimeNotify.show(this, OneTimeNotify.MsgType.EXTERNAL_CARD);
                    }
                    update(false, true);

                    gotoName = null;
                    if (intent != null)
                        gotoName = intent.getStringExtra("fname");
                    if (gotoName != null) {
                        listViewer.goTo(gotoName);
                    }
                }
                break;
            }
            case 50: {
                if (resultCode == Activity.RESULT_OK) {
                    // Launch the purchase flow.
                    RarPurchase.getInstance().makePurchase(this);
                }
                break;
            }
            // Request code 45 is used by error dialogs here and in processExternalFiles; closing
            // any of them finishes the activity.
            case 45: {
                doFinish();
                break;
            }
            case 49: { // Files passed by another app.
                // A cancel or missing data finishes the activity; otherwise the passed names are
                // processed, with "openextsend" choosing send mode.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    processExternalFiles(intent.getStringArrayExtra("openextnames"),
                            intent.getBooleanExtra("openextsend", false));
                } else {
                    doFinish();
                }
                break;
            }
            case 24: {
                if (resultCode == Activity.RESULT_OK) {
                    openExternal.doSend(null);
                }
                break;
            }
        }
    }


    /**
     * Handles names handed over by another app. An empty or null array is ignored, and any null
     * name shows a message whose dialog code 45 finishes the activity.
     */
    void processExternalFiles(String[] names, boolean sendMode) {
        if (names==null || names.length==0)
            return;
        for (String name : names)
            if (name == null) {
                MessageBox.show(this, 0, "",
                        StrF.st(R.string.no_files_selected), 45);
                return;
            }
        if (sendMode) {
            // Files are sent to us to be extracted or archived.

            String nameParentFolder = PathF.removeNameFromPath(names[0]);
            if (ExternalCard.isPathWritable(nameParentFolder)) {
                listViewer.changeDir(nameParentFolder, true);
            } else {
                // Parent folder of passed files is not writable.
                listViewer.readFiles();
            }

            // Select only the passed files.
            listViewer.setFixedSelection(names);

            // The activity closes after the add or extract command finishes or is cancelled;
            // onCommandResult checks this flag.
            closeOnDone = true;

            // A single archive name goes to extraction options with an empty archive name; any
            // other set goes to add options with the parent folder as the base.
            if (names.length == 1 && PathF.isArcName(names[0])) {
                CmdExtract.getExtrOpt(
                        this, "", names);
            } else {
                CmdAdd.getArcName(this, names, nameParentFolder);
            }
        } else {
            // Open the passed folder or archive.
            final String arcName = names[0];
            File file = new File(arcName);
            if (file.isDirectory()) {
                listViewer.changeDir(PathF.removeEndSlash(arcName), true);
            } else {
                listViewer.openArchive(arcName, "");
                // Marks this archive open as external, set after openArchive has been called.
                listViewer.processingExternalOpen=true;
            }
        }
    }
}
