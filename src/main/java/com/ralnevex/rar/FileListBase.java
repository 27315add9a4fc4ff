/*
 * Lists a folder's entries in a ListView, keeps a back-navigation history and watches the folder
 * so the list refreshes when its contents change. readFiles lists curDir through java.io.File, or
 * through ExFile's DocumentFile listing under scoped storage, then filters the entries, appends a
 * ".." item, sorts them and hands them to displayFiles, which binds or refreshes the adapter.
 * createFileObserver then watches curDir; its events reach the UI thread and are throttled against
 * lastFileReadTime before dirContentsChanged runs. activityPaused stops watching and records
 * pausedTime, and activityResumed uses pausedTime and lastFileReadTime to decide whether to
 * re-read before watching again.
 */
package com.ralnevex.rar;

import androidx.documentfile.provider.DocumentFile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public abstract class FileListBase
{
  /**
   * Splits archive history entries of the form "archive|path"; historyAdd treats the text before
   * it as the archive name.
   */
  public static String HISTORY_SEPARATOR = "|";
  AppCompatActivity hostActivity;
  ListView listView;
  boolean checkedList, preservePosition;
  String curDir, arcDir;
  InfoArchive.ArcInfo arcInfo;
  /**
   * displayFiles compares this list by reference with the adapter's data, so replacing the object
   * forces a new adapter while clearing and refilling it reuses the old one.
   */
  ArrayList<ListItem> fileList;
  /**
   * Back-navigation stack with the newest entry at the end, capped at 100 entries by historyAdd.
   */
  private ArrayList<String> history = new ArrayList<>();
  /**
   * Set to true only while update re-reads the folder.
   */
  boolean historyLock;
  boolean arcMode;
  Status status;
  /**
   * Set after every listing that does not run out of memory; both the observer throttle and the
   * resume refresh measure elapsed time from it.
   */
  long lastFileReadTime;
  public boolean updateOnResume;
  long pausedTime; // System time of the last pause

  private FileObserver fileObserver;
  private String lastObservedDir;
  /**
   * Uses the Looper of the thread that builds this object; delayed refreshes are posted here and
   * all of them are dropped in activityPaused.
   */
  private Handler fileObserverHandler=new Handler();

  /**
   * checkedList chooses between the checked and browse row layouts in displayFiles.
   */
  FileListBase(AppCompatActivity act, int listViewId, boolean _checkedList)
  {
    hostActivity=act;
    checkedList=_checkedList;
    listView=(ListView)act.findViewById(listViewId);
    listView.setFastScrollEnabled(true);
  }

  /**
   * Keeps the existing observer while curDir is unchanged and replaces it when the folder differs;
   * startWatching runs in both cases, so this also restarts an observer stopped by the throttle or
   * by a pause.
   */
  private void createFileObserver()
  {
    if (fileObserver==null || lastObservedDir==null || !lastObservedDir.equals(curDir))
    {
      stopFileWatching(); // The old folder is no longer watched.
      lastObservedDir=curDir;
      fileObserver = new FileObserver(lastObservedDir,
          FileObserver.CREATE|FileObserver.MODIFY|FileObserver.MOVED_FROM|FileObserver.MOVED_TO|FileObserver.DELETE|FileObserver.DELETE_SELF) {
        @Override
        public void onEvent(int event, String path) {
          // Events outside the watched mask are ignored.
          if ((event & (FileObserver.CREATE|FileObserver.MODIFY|FileObserver.MOVED_FROM|FileObserver.MOVED_TO|FileObserver.DELETE|FileObserver.DELETE_SELF))==0)
            return;
          hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // No refresh happens before the first listing or while isAnythingSelected reports
              // true, so a refresh cannot replace the list under a selection.
              if (fileList==null || isAnythingSelected())
                return;
              long curTime=System.currentTimeMillis();
              long updateFreq=5000;
              // Throttle example: with the last read at t=0 and an event at t=2000, watching stops
              // and dirContentsChanged is posted for 3000 ms later, so a burst of events yields
              // one refresh; a zero or negative gap refreshes at once.
              if (curTime-lastFileReadTime<updateFreq && curTime-lastFileReadTime>0) {
                fileObserver.stopWatching();
                fileObserverHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    dirContentsChanged();
                  }
                }, updateFreq-(curTime-lastFileReadTime));
              } else {
                dirContentsChanged();
              }
            }
          });
        }
      };
    }
    fileObserver.startWatching();
  }

  /**
   * Maps an adapter position to its on-screen row, or null when the row is off screen; with first
   * visible position 10, no headers and 8 children, rows 10..17 are visible and position 12 is
   * child 2.
   */
  private View getItemView(int pos)
  {
    final int firstListItemPosition = listView.getFirstVisiblePosition()
        - listView.getHeaderViewsCount();
    final int lastListItemPosition = firstListItemPosition
        + listView.getChildCount() - 1;
    if (pos < firstListItemPosition || pos > lastListItemPosition)
      return null;
    final int childIndex = pos - firstListItemPosition;
    return listView.getChildAt(childIndex);
  }

  void activityPaused()
  {
    stopFileWatching();
    // Pending throttled refreshes are cancelled so none fires while the activity is not in front.
    fileObserverHandler.removeCallbacksAndMessages(null);
    pausedTime=System.currentTimeMillis();
  }

  void activityResumed()
  {
    // On the first resume with nothing listed, a launch through SEND, SEND_MULTIPLE or VIEW starts
    // with an empty list instead of reading the folder.
    if (!arcMode && fileList==null)
    {
      String action=hostActivity.getIntent().getAction();
      if (action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_VIEW)))
        fileList=new ArrayList<>();
      else
        readFiles();
    }

    long curTime=System.currentTimeMillis();
    // Re-reads when asked through updateOnResume, or when both the pause and the last read are
    // over 5000 ms old and nothing is selected; pausedTime is 0 before the first pause and after
    // setState, which skips this.
    if (pausedTime!=0 && !arcMode && (updateOnResume || curTime-pausedTime>5000 && curTime-lastFileReadTime>5000 && !isAnythingSelected()))
    {
      // On Android 11 and later without all-files access, an update requested through
      // updateOnResume empties the list and shows a message; the return also skips starting the
      // observer.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && !Environment.isExternalStorageManager() && updateOnResume)
      {
        fileList.clear();
        displayFiles();
        MessageBox.show(hostActivity, 0, StrF.st(R.string.error_title), StrF.st(R.string.all_files_access_info), 45);
        return;
      }
      else
      {
        preservePosition=true;
        updateOnResume=false;
        readFiles();
      }
    }
    createFileObserver();
  }

  void addArchiveToHistory(String arcname)
  {
    // The archive history is kept unless the "prefs_archistory" preference is turned off, which
    // defaults to true.
    boolean keepHistory=SystemF.getSharedPref().getBoolean("prefs_archistory", true);
    if (keepHistory)
      SystemF.prefStringsAppend("ArcHistory", arcname, 8);
  }

  protected void addUpDir()
  {
    // The ".." entry is added after filtering, so it survives the hidden-file and extension
    // filters; in "/" it is flagged as the root's up item.
    ListItem upDir=new ListItem();
    upDir.name="..";
    upDir.dir=true;
    upDir.size=0;
    upDir.mtime=0;
    upDir.selected=false;
    if (curDir.equals("/"))
      upDir.flags|=ListItem.FLAGS_ROOT_UPDIR;
    fileList.add(upDir);
  }

  /**
   * Returns the target path and leaves curDir unchanged. For "..", under scoped storage the root
   * of a storage volume is a stop point: it shows a toast and returns curdir. Otherwise the last
   * component is dropped, so "/storage/emulated/0/Download" gives "/storage/emulated/0".
   */
  public String changeDir(String curdir, String newdir)
  {
    String result=newdir;
    if (newdir.equals(".."))
    {
      if (ExFile.isScoped())
      {
        String root=ExternalCard.getRootDirByPath(curdir);
        if (root!=null && root.equals(curdir))
        {
          Toast.makeText(hostActivity, R.string.already_root, Toast.LENGTH_SHORT).show();
          return curdir;
        }
      }
      int pos=curdir.lastIndexOf('/');
      if (pos>0)
      {
        // Strip the last component, also skipping "." and ".." components.
        do
        {
          // Components left as "." or ".." after the strip are stripped too, so "/sdcard/Music/.."
          // gives "/sdcard/Music".
          curdir=curdir.substring(0, pos);
          pos=curdir.lastIndexOf('/');
          if (pos==-1)
          {
            if (!curdir.equals("..") && !curdir.equals("."))
              break;
            curdir="";
            break;
          }
          newdir=curdir.substring(pos+1);
        } while (newdir.equals("..") || newdir.equals("."));
      }
      else
      {
        if (curdir.equals("/"))
          Toast.makeText(hostActivity, R.string.already_root, Toast.LENGTH_SHORT).show();
        else
        {
          // Go to "/" if it can be listed, otherwise to external storage.
          File[] contents=new File("/").listFiles();
          // In arcMode "/" is returned without checking; outside it, "/" is used only when it can
          // be listed, and external storage is used when it cannot.
          if (arcMode || contents!=null && contents.length!=0)
            return "/";
          curdir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
      }
      result=curdir;
    }
    else // Relative path: append to the current directory.
      if (!PathF.isFullPath(newdir) && !newdir.isEmpty())
        result = PathF.addEndSlash(curdir)+newdir;
    return result;
  }

  protected abstract void changeDir(String newdir, boolean updateParent);
  protected abstract void dirContentsChanged();

  protected void displayFiles()
  {
    // A new adapter is built only when none exists or it holds a different list object; otherwise
    // the existing one is refreshed and the widget keeps its scroll position.
    FileListAdapter adapter=(FileListAdapter)listView.getAdapter();
    if (adapter==null || adapter.getObjects()!=fileList)
    {
      FileListAdapter newAdapter;
      if (checkedList)
        newAdapter=new FileListAdapter(hostActivity, this, status, R.layout.filelist_checked, R.layout.filelist_checked_top, fileList, true);
      else
        newAdapter=new FileListAdapter(hostActivity, this, status, R.layout.filelist_browse, R.layout.filelist_browse_top, fileList, false);
      // The adapter gets curDir only outside arcMode and arcInfo only inside it, with null for the
      // other.
      newAdapter.setCurDir(arcMode ? null : curDir, arcMode ? arcInfo : null);
      listView.setAdapter(newAdapter);
    }
    else // set new data to existing widget. Widget itself preserves scroll position.
    {
      adapter.setCurDir(arcMode ? null : curDir, arcMode ? arcInfo : null);
      adapter.notifyDataSetChanged();
      if (!preservePosition)
        listView.setSelectionFromTop(0, 0);
    }
    // preservePosition lasts for one display and is reset here after use.
    preservePosition=false;
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          ListItem listItem=(ListItem)(listView.getItemAtPosition(position));
          processClick(listItem);
        }
      }
    );
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
          {
            // Returning true consumes the long press, so no normal click follows it.
            processLongClick(view, position);
            return true;
          }
        }
        );
  }

  void displaySorted()
  {
    Collections.sort(fileList, new ListItem.SortFiles());
    displayFiles();
  }

  /**
   * Default archive location, returned empty here; navigationEvent sends it to UpMultiple in
   * arcMode.
   */
  public String getArcDir()
  {
    return "";
  }

  public String getArcName()
  {
    return "";
  }

  public String getDir()
  {
    return curDir;
  }

  /**
   * Returns without scrolling when a full path outside curDir is given, or when an archive path
   * with a '/' is outside arcDir; otherwise only the name part is looked up.
   */
  public void goTo(String file) // Jump to the specified file.
  {
    if (!arcMode && PathF.isFullPath(file) && !PathF.isParent(curDir, file))
    {
      return;
    }
    if (arcMode && file.indexOf('/')!=-1 && !PathF.isParent(arcDir, file))
    {
        return;
    }
    String fileName=PathF.pointToName(file);
    for (int I=0; I<fileList.size(); I++)
      if (fileList.get(I).name.equals(fileName))
      {
        int numberOfVisibleListItems = 0;
        int offset = 0;
        View listItem = listView.getChildAt(0);
        if (listItem != null) {
          int listHeight = listView.getHeight();
          int listItemHeight = listItem.getHeight();
          // Row height is 0 before layout, and the visible count then stays 0 so that the division
          // cannot fail.
          if (listItemHeight != 0)
            numberOfVisibleListItems = listHeight / listItemHeight;
        }
        // Centers the match. For a 1000 px list with 100 px rows, 10 rows fit, the offset is
        // (10+1)%2=1, and a match at 30 scrolls to 30-5+1=26. Nine rows give offset 0 and also 26.
        // The result is clamped to the range 0 to I.
        offset += (numberOfVisibleListItems + 1) % 2;
        int targetPos=I-numberOfVisibleListItems /2 + offset;
        if (targetPos<0)
          targetPos=0;
        if (targetPos>I)
          targetPos=I;
        listView.setSelectionFromTop(targetPos, 0);
        final int selPos=I;
        final int finalTargetPos=targetPos;
        // Posted so the row is looked up after the list lays out the new scroll position; if the
        // row is still off screen, the scroll is repeated and the lookup is retried once.
        listView.post(new Runnable() {
          @Override
          public void run() {
                    Animation animation=AnimationUtils.loadAnimation(hostActivity, R.anim.listitem_flash);
            View itemView=getItemView(selPos);
            if (itemView!=null)
            {
                      itemView.startAnimation(animation);
            }
            else
            {
              // Retry
              listView.setSelectionFromTop(finalTargetPos, 0);
              listView.post(new Runnable() {
                @Override
                public void run() {
                  View itemView = getItemView(selPos);
                  if (itemView != null)
                      itemView.startAnimation(animation);
                }
              });
            }
          }
            });
        // Only the first item with a matching name is shown.
        break;
      }
  }

  public abstract void historyAdd();

  /**
   * Removes any earlier copy of name so each entry appears once and moves to the top, then drops
   * the oldest entry past 100. "/sdcard/a.rar|docs" also adds "/sdcard/a.rar" to the archive
   * history.
   */
  protected void historyAdd(String name) // Archive entries have the form "archive|path"
  {
    Iterator<String> I=history.iterator();
    while (I.hasNext())
      if (I.next().equals(name))
        I.remove();
    history.add(name);
    if (history.size()>100)
      history.remove(0);
    int pos=name.indexOf(HISTORY_SEPARATOR);
    if (pos!=-1)
      addArchiveToHistory(name.substring(0, pos));
  }

  /**
   * Pops the newest entry, or returns null when the stack is empty.
   */
  String historyGet()
  {
    if (history.size()==0)
      return null;
    return history.remove(history.size()-1);
  }

  boolean isAnythingSelected()
  {
    return false;
  }

  /**
   * Dispatches toolbar, command, favorites and history drawer actions; the folder of the
   * UpMultiple result is passed in both modes.
   */
  public void navigationEvent(int table, int position, String itemText)
  {
    if (table==NavDrawer.GROUP_TOOLBAR)
      switch(position)
      {
        case R.id.navpanel_updir:
          changeDir("..", true);
          break;
        case R.id.navpanel_refresh:
          update(false, true);
          break;
        case R.id.navpanel_up_multiple:
          Intent intent=new Intent(hostActivity, UpMultiple.class);
          if (arcMode)
          {
            intent.putExtra("arcname", getArcName());
            intent.putExtra("arcdir", getArcDir());
          }
          intent.putExtra("foldername", curDir); // can be used in arcMode also
          hostActivity.startActivityForResult(intent, 32);
          break;
      }
    else
      if (table==NavDrawer.GROUP_COMMANDS)
        switch (position)
        {
          case NavDrawer.COMMAND_FAV_ADD:
            Intent intent=new Intent(hostActivity, FavoritesAdd.class);
            intent.putExtra("favname", curDir.equals("/") ? StrF.st(R.string.root_folder) : PathF.pointToName(curDir));
            intent.putExtra("favloc", curDir);
            intent.putExtra("favreplace", false);
            hostActivity.startActivity(intent);
            break;
          case NavDrawer.COMMAND_FAV_ORGANIZE:
            hostActivity.startActivity(new Intent(hostActivity, FavoritesOrganize.class));
            break;
        }
      else
        if (table==NavDrawer.GROUP_FAVORITES)
        {
          String folder=FavoritesAdd.getLocation(hostActivity, position);
          if (folder==null)
            return;
          // The current location is pushed to the history before switching to the favorite.
          historyAdd();
          curDir=folder;
          readFiles();
        }
        else
          if (table==NavDrawer.GROUP_HISTORY)
          {
            SharedPreferences sp=SystemF.getSharedPref();
            ArrayList<String> arcHistory=SystemF.prefStringsRead(sp, "ArcHistory");
            // A missing archive is removed from the saved history and reported, and nothing is
            // opened.
            if (position<arcHistory.size())
            {
              String arcName=arcHistory.get(position);
              ExFile file=new ExFile(arcName);
              if (!file.exists())
              {
                String message=String.format(StrF.st(R.string.error_file_find), arcName);
                MessageBox.show(hostActivity, 0, StrF.st(R.string.error_title), message, 46);
                arcHistory.remove(position);
                SharedPreferences.Editor editor = sp.edit();
                SystemF.prefStringsSave(editor, "ArcHistory", arcHistory);
                editor.apply();
                return;
              }
              // FileListViewer opens the archive directly; other lists go to its folder and flash
              // the archive's row.
              if (this instanceof FileListViewer)
                openArchive(arcName, "");
              else
              {
                curDir= PathF.removeNameFromPath(arcName);
                readFiles();
                goTo(arcName);
              }
            }
          }
  }

  public void openArchive(String arcName, String arcFolder)
  {
  }

  protected abstract void processClick(ListItem listItem);
  protected abstract void processLongClick(View view, int position);

  protected abstract void readFiles();
  /**
   * Under scoped storage, returns without listing while a permission request is running, or after
   * starting one (request 35) when curDir needs it. Filters apply in order: hidden names, then
   * directories only, then extensions. Extension matching uses case-sensitive endsWith and never
   * applies to directories, so {".rar"} keeps "a.rar" and "docs" but drops "a.RAR".
   */
  public void readFiles(String[] exts, boolean dirsOnly)
  {
    if (ExFile.isScoped())
    {
      if (ExFile.isElevateInProcess())
        return;
      if (ExFile.requireElevation(curDir)!=null)
      {
        ExFile.elevate(curDir, hostActivity, 35);
        return;
      }
      readFilesScoped(exts, dirsOnly);
      return;
    }
    boolean showHiddenFiles=SystemF.getSharedPref().getBoolean("prefs_hidden_files", true);
    try
    {
      if (fileList==null)
        fileList=new ArrayList<>();
      fileList.clear();
      // An unreadable folder yields null here, and the list then holds only "..".
      File[] files=new File(curDir).listFiles();
      if (files!=null)
        for (File file : files)
        {
          ListItem listItem=new ListItem();
          listItem.name=file.getName();
          listItem.dir=file.isDirectory();
          if (!showHiddenFiles && listItem.name.startsWith("."))
            continue;
          if (dirsOnly && !listItem.dir)
            continue;
          if (!dirsOnly && !listItem.dir && exts!=null)
          {
            boolean match=false;
            for (String ext : exts)
              if (listItem.name.endsWith(ext))
              {
                match=true;
                break;
              }
            if (!match)
              continue;
          }
          listItem.size=(listItem.dir ? 0 : file.length());
          listItem.mtime=file.lastModified();
          fileList.add(listItem);
        }
      addUpDir();
      lastFileReadTime=System.currentTimeMillis();
    }
    catch (OutOfMemoryError e)
    {
      // After running out of memory the list is left empty, and neither display nor watching takes
      // place.
      fileList.clear();
      System.gc();
      Toast.makeText(hostActivity, R.string.error_out_of_memory, Toast.LENGTH_SHORT).show();
      return;
    }
    displaySorted();
    createFileObserver();
  }

  /**
   * Same filtering as readFiles, but entries come from DocumentFile; a null listing leaves only
   * "..".
   */
  public void readFilesScoped(String[] exts, boolean dirsOnly)
  {
    boolean showHiddenFiles=SystemF.getSharedPref().getBoolean("prefs_hidden_files", true);
    try
    {
      if (fileList==null)
        fileList=new ArrayList<>();
      fileList.clear();
      File curDirFile=new File(curDir);
      DocumentFile[] entries=ExFile.listFiles(curDir);
      if (entries!=null)
        for (DocumentFile entry: entries)
        {
          ListItem listItem=new ListItem();
          listItem.name=entry.getName();
          listItem.dir=entry.isDirectory();
          if (!showHiddenFiles && listItem.name.startsWith("."))
            continue;
          if (dirsOnly && !listItem.dir)
            continue;
          if (!dirsOnly && !listItem.dir && exts!=null)
          {
            boolean match=false;
            for (String ext : exts)
              if (listItem.name.endsWith(ext))
              {
                match=true;
                break;
              }
            if (!match)
              continue;
          }
          listItem.size=(listItem.dir ? 0 : entry.length());
          listItem.mtime=entry.lastModified();
          fileList.add(listItem);
        }
      addUpDir();
      lastFileReadTime=System.currentTimeMillis();
    }
    catch (OutOfMemoryError e)
    {
      fileList.clear();
      System.gc();
      Toast.makeText(hostActivity, R.string.error_out_of_memory, Toast.LENGTH_SHORT).show();
      return;
    }
    displaySorted();
    createFileObserver();
  }

  protected void saveState(Bundle outState)
  {
    outState.putStringArrayList("history", history);
    outState.putBoolean("historyLock", historyLock);
    outState.putBoolean("arcMode", arcMode);
    outState.putString("\u0441urDir", curDir);
    // The list goes to a field of App.ctx() instead of the Bundle, and setState reads it back from
    // there.
    App.ctx().fileList=fileList;
  }

  public void setDir(String dir)
  {
    curDir=dir;
    status.setDir(null, curDir);
  }

  protected void setState(Bundle savedInstanceState)
  {
    history=savedInstanceState.getStringArrayList("history");
    historyLock=savedInstanceState.getBoolean("historyLock");
    arcMode=savedInstanceState.getBoolean("arcMode");
    // The key must match the one written in saveState character for character.
    curDir=savedInstanceState.getString("\u0441urDir");
    fileList=App.ctx().fileList;
    pausedTime=0; // Don't refresh on next resume.
    // Re-reads only when no list was kept across the restore and an archive was not open.
    if (!arcMode && fileList==null)
      readFiles();
  }

  public void stopFileWatching()
  {
    if (fileObserver!=null)
      fileObserver.stopWatching();
  }

  /**
   * Ignored in arcMode. It calls the concrete readFiles with no extension filter, so both files
   * and folders are listed, with historyLock true for the duration.
   */
  public void update(boolean dirChanged, boolean keepPos)
  {
    if (arcMode)
      return;
    preservePosition=keepPos;
    historyLock=true;
    readFiles(null, false);
    historyLock=false;
  }

  }
