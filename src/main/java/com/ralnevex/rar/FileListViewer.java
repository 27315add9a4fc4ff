package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

public class FileListViewer extends FileListBase
{
  // Path to currently open archive.
  String lastArcName;

  @Override
  public String getArcName() { return arcMode ? lastArcName:""; }

  // Set while processing an external open request. Interrupted archive
  // opening is not handled as usual in this mode.
  boolean processingExternalOpen;

  // Archive entries for displaying in archive mode. Their
  // names include directory names.
  ArrayList<ListItem> arcList;

  App app=App.ctx();
  OpenExternalFile openExternal;

  @Override
  protected void dirContentsChanged()
  {
    update(true, true);
  }
  
  // Set when selection was made automatically, so it can be undone later.
  boolean autoSelected;

  // Fixed list of selected names returned instead of list selection.
  String[] fixedSelection;

  FileListViewer(MainActivity h,OpenExternalFile openext)
  {
    super(h, R.id.mainlist_list, true);

    String rootFolder=null;
    if (ExFile.isScoped())
    {
      // If we have direct folder access, start scanning files from here
      // instead of Environment.getExternalStorageDirectory().
      rootFolder=ExFile.getScopedStartDir();
    }
    if (rootFolder==null)
      rootFolder=Environment.getExternalStorageDirectory().getAbsolutePath();
    curDir=SystemF.getSharedPref().getString("prefs_start_folder",rootFolder);

    arcMode=false;

    hostActivity=h;
    openExternal=openext;
    status=new Status(this);
  }


  private void displayArcFiles()
  {
    status.setDir(lastArcName,"/"+arcDir);
    try
    {
      if (fileList==null)
        fileList=new ArrayList<>();
      fileList.clear();

      // Process entries "/dir1/dir2/file" if arcDir is empty,
      // "/" and "/file" if arcDir is "dir1/dir2/".

      int arclen=arcDir.length();

      // Each archive entry holds a full path, so only the first name component below arcDir is
      // shown. Deeper paths become one directory entry, and the loop below keeps only one entry
      // for each such directory.
      arcEntry:
      for (ListItem li:arcList)
      {
        // A copy is edited so that the full names in arcList stay unchanged for later calls with
        // another arcDir.
        ListItem rli=new ListItem(li);

        // Leading dots and slashes are skipped when searching for
        // the path delimiter following the first name component.

        int reclen=rli.name.length();
        String arcd=PathF.addEndSlash(arcDir); // Empty or 'ends with /'.
        if (arcDir.isEmpty() || rli.name.startsWith(arcd))
        {
          int startdir=arcDir.isEmpty() ? 0:arcd.length();
          int slashpos=startdir;

          // Skip leading slashes and dots.
          for (int pos=startdir;pos<reclen;pos++)
          {
            char ch=rli.name.charAt(pos);
            if (ch!='/' && ch!='\\' && ch!='.')
              break;
            if (ch=='/' || ch=='\\')
              slashpos=pos+1;
          }

          // For example "./" or "//" leaves no name to show, so the entry is skipped.
          if (slashpos>=reclen || startdir>=reclen)
            continue; // Path contains only slashes and dots.

          // Check for path delimiter after startdir.
          int nextdir=rli.name.indexOf('/',slashpos);
          // Only '/' is searched here, although leading '\\' characters were skipped above.
          if (nextdir==-1 || nextdir<=startdir)
          {
            // No path delimiters after startdir, so it is a file
            // or directory in current folder.
            rli.name=rli.name.substring(startdir,reclen);
          }
          else
          {
            // With arcDir "a/" and entry "a/b/c", this keeps "b" and marks it as a folder. The
            // folder has no size of its own, so both sizes are zeroed.
            rli.name=rli.name.substring(startdir,nextdir);
            rli.dir=true;
            rli.size=0;
            rli.packedSize=0;
          }

          if (rli.dir)
          {
            boolean found=false;
            for (ListItem f:fileList)
              if (f.dir && f.name.equals(rli.name))
              {
                found=true;
                break;
              }
            if (found)
              continue arcEntry;
          }
          fileList.add(rli);
        }
      }

      addUpDir();
    }
    catch (OutOfMemoryError error)
    {
      // Both lists are dropped to free memory before falling back to the plain folder view.
      arcList.clear();
      fileList.clear();
      System.gc();

      Toast.makeText(hostActivity,R.string.error_out_of_memory,Toast.LENGTH_SHORT).show();
      arcMode=false;
      readFiles();
    }

    displaySorted();
  }
  
  
  @Override
  public void openArchive(String name,String arcdir)
  {
    // The current location is saved only if a folder was read before. Otherwise there is nothing
    // to return to.
    if (lastFileReadTime!=0)
      historyAdd();

    if (PathF.isFullPath(name))
    {
      // We set curDir to archive folder only if name is full.
      curDir=PathF.removeNameFromPath(name);
    }
    else
      name=PathF.addEndSlash(curDir)+name;

    RarJni.LibCmdData dt=new RarJni.LibCmdData();
    dt.arcName=name;

    // Archive is read by BackgroundCommand, results are returned
    // to the host activity.
    Intent cmdIntent=new Intent(hostActivity,BackgroundCommand.class);
    // Operation type 5 and request code 8 must match what BackgroundCommand and the host
    // activity's result handler expect.
    cmdIntent.putExtra("cmdoptype",5);
    cmdIntent.putExtra("cmddata",dt);
    hostActivity.startActivityForResult(cmdIntent,8);

    // These are set before the background read finishes, so openArchiveComplete and its error
    // messages refer to this archive.
    lastArcName=name;
    arcDir=arcdir;
  }
  
  // Return false only if interrupted while processing external open.
  public boolean openArchiveComplete(boolean interrupted,Intent data)
  {
    if (interrupted && processingExternalOpen)
      return false;

    // An interrupted read is handled as result 4. A missing "rarx" extra is handled as 7.
    int cres=interrupted ? 4:data.getIntExtra("rarx",7);
    if (cres==1)
      Toast.makeText(hostActivity,R.string.error_out_of_memory,Toast.LENGTH_SHORT).show();

    if (cres==0 && app.arcListResult!=null)
    {
      stopFileWatching();
      arcMode=true;

      arcInfo=(InfoArchive.ArcInfo)data.getSerializableExtra("arcinfo");
      // Ownership of the listing moves from App to this viewer. The App field is cleared so that a
      // later open is not mistaken for success.
      arcList=app.arcListResult;
      app.arcListResult=null;

      displayArcFiles();
      return true;
    }

    // Success reported, but no archive data has been returned.
    if (cres==0 && app.arcListResult==null)
      MessageBox.show(hostActivity,0,StrF.st(R.string.error_title),StrF.st(R.string.error_system_interrupt),46);

    if (cres==6 && processingExternalOpen)
      MessageBox.show(hostActivity,0,StrF.st(R.string.error_title),
          String.format(StrF.st(R.string.error_not_archive),lastArcName),46);

    // Read files if they were never read or file list is not available.
    if (lastFileReadTime==0 || app.fileList==null)
      readFiles();

    return true;
  }

  @Override
  public void readFiles()
  {
    // Any plain folder read ends archive mode and the external open state.
    processingExternalOpen=false;
    arcMode=false;
    status.setDir(null,curDir);
    super.readFiles(null, false);
  }

  @Override
  public void update(boolean dirChanged,boolean _preservePosition)
  {
    // Directory change notifications are ignored in archive mode.
    if (arcMode && dirChanged)
      return;
    preservePosition=_preservePosition;

    // historyLock is set so that the reload is not recorded as a new history step.
    historyLock=true;
    // If the archive file has been removed, the view falls back to its folder.
    if (arcMode && new ExFile(lastArcName).exists())
      openArchive(lastArcName,arcDir); // Reload if file exists.
    else
      readFiles(); // Or return to plain view.
    historyLock=false;
  }

  @Override
  public String getArcDir() { return arcMode ? arcDir:""; }
  @Override
  public String getDir() { return curDir; }

  @Override
  public void changeDir(String name,boolean realdir)
  {
    historyAdd();
    String oldarc,oldreal;
    if (arcMode)
    {
      if (realdir && PathF.isFullPath(name))
      {
        curDir=super.changeDir(curDir,name);
        oldreal=null;
        oldarc=lastArcName;
        arcMode=false;
      }
      else

      if (arcDir.isEmpty() && name.equals(".."))
      {
        oldreal=null;
        oldarc=lastArcName;
        arcMode=false;
      }
      else
      {
        oldreal=null;
        oldarc=arcDir;
        arcDir=super.changeDir(arcDir,name);
        // Going up from a top level archive folder can give "/". The archive root is kept as an
        // empty arcDir.
        if (arcDir.equals("/"))
          arcDir="";
      }
    }
    else
    {
      oldreal=curDir;
      oldarc=null;

      curDir=super.changeDir(curDir,name);
    }

    if (arcMode)
      displayArcFiles();
    else
      readFiles();

    // The item just left, whether a subfolder or the archive itself, gets the focus in the new
    // view.
    if (oldarc!=null)
      goTo(oldarc);
    else if (oldreal!=null)
      goTo(oldreal);
  }
  
  // Record the current folder, or the open archive with its folder.
  @Override
  public void historyAdd()
  {
    if (historyLock)
      return;
    if (arcMode)
      historyAdd(lastArcName+HISTORY_SEPARATOR+arcDir);
    else
      historyAdd(curDir);
  }

  // Return to the previous existing history location.
  // Return false if there is no such location.
  public boolean historyBack()
  {
    while (true)
    {
      String h=historyGet();
      if (h==null)
        break;
      // A history entry is "name" or "name" + HISTORY_SEPARATOR + archive folder. The separator is
      // escaped because split takes a regular expression.
      String hl[]=h.split("\\"+HISTORY_SEPARATOR);
      if (hl.length<1)
        break;
      String name=hl[0];
      // Entries that no longer exist are skipped, and the loop goes on to older history.
      if (!new ExFile(name).exists())
        continue;

      historyLock=true;
      if (new ExFile(name).isDirectory())
      {
        boolean savearc=arcMode;
        changeDir(name,true);
        if (savearc && !arcMode)
          addArchiveToHistory(lastArcName); // Add closed archive back to history.
      }
      else
      {
        // Archive item in history with optional archive folder. Another archive than the open
        // one is opened again.
        String arcdir=hl.length==2 ? hl[1]:"";

        if (!arcMode || !name.equals(lastArcName))
          openArchive(name,arcdir);
        else
        {
          String oldArcDir=arcDir;
          arcDir=arcdir;
          displayArcFiles();
          goTo(oldArcDir);
        }
      }
      historyLock=false;
      return true;
    }
    return false;
  }
  
  @Override
  protected void processClick(ListItem file)
  {
    if (file.dir)
      changeDir(file.name,false);
    else
      if (arcMode)
        openExternal.openArchived(lastArcName,PathF.addEndSlash(arcDir)+file.name);
      else
        if (file.name.endsWith(".rev"))
        {
          selectAll(false);
          file.selected=true;
          autoSelected=true;
          CmdRepair.askRepair(hostActivity,this);
        }
        else
          if (!openExternal.openAsFile(PathF.addEndSlash(curDir)+file.name))
            openArchive(file.name,"");
  }

  @Override
  protected void processLongClick(View parent, int position)
  {
    new ContextMenu(hostActivity, this).processLongClick(parent, position);
  }

  public ListItem getSingleSelected()
  {
    int count=0;
    ListItem lastSel=null;

    for (ListItem fi:fileList)
      if (fi.selected && !fi.isDummy())
      {
        count++;
        lastSel=fi;
      }
    if (count!=1)
      lastSel=null;
    return lastSel;
  }
  
  public void selectAll(final boolean mark)
  {
    for (ListItem item : fileList)
      if (!item.isDummy())
        item.selected=mark;
    ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
  }

  public void selectArchives()
  {
    for (ListItem item : fileList)
      if (!item.isDummy() && !item.dir && PathF.isArcName(item.name))
        item.selected=true;
    ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
  }

  void setStatus()
  {
    if (arcMode)
      status.setDir(lastArcName,"/"+arcDir);
    else
      status.setDir(null,curDir);
  }

  // Aware that we can return empty array if there is dummy item
  // still having wrong selection.
  public String[] getSelected(boolean star)
  {
    if (fixedSelection!=null)
      return fixedSelection;

    int selCount=0;
    boolean allSelected=true;

    for (ListItem item : fileList)
    {
      if (item.isDummy())
        continue;
      if (item.selected)
        selCount++;
      if (!item.selected)
        allSelected=false;
    }

    // Add star item only if we have a few selected files.
    if (allSelected && star && selCount>1)
    {
      String ret[]=new String[1];
      ret[0]=PathF.addEndSlash(arcMode ? arcDir:curDir)+"*";
      return ret;
    }

    String selected[]=new String[selCount];
    int cnt=0;

    for (ListItem item: fileList)
      if (item.selected && !item.isDummy())
        selected[cnt++]=
                PathF.addEndSlash(arcMode ? arcDir:curDir)+item.name;
    return selected;
  }

  public int getSelectedCount()
  {
    int count=0;
    for (ListItem item : fileList)
      if (item.selected && !item.isDummy())
        count++;
    return count;
  }

  void autoSelectAll(boolean archives)
  {
    if (!isAnythingSelected())
    {
      if (archives && !arcMode)
        selectArchives();
      else
        selectAll(true);
      autoSelected=true;

      status.setSelected();
    }
  }

  void autoUnselectAll()
  {
    if (autoSelected)
    {
      selectAll(false);
      autoSelected=false;
      setStatus();
    }
  }
  
  public boolean selectSingle(int index)
  {
    boolean selected=false;
    if (index==AdapterView.INVALID_POSITION)
    {
      // Use the focused list position if index is not specified.
      index=listView.getSelectedItemPosition();
      if (index==AdapterView.INVALID_POSITION)
        return false;
    }
    // A list item is selected only when nothing else is selected and the index is inside the list.
    if (!isAnythingSelected() && index<fileList.size())
      selected=true;
    if (selected)
    {
      ListItem file=fileList.get(index);
      // Choosing the dummy item, such as the up folder entry, selects all entries.
      if (file.isDummy())
        selectAll(true);
      else
      {
        file.selected=true;
        ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
      }
    }
    return selected;
  }

  public String[] getFocusSelected()
  {
    int position=listView.getSelectedItemPosition();
    if (position==AdapterView.INVALID_POSITION)
      return new String[0];

    ArrayList<String> items=new ArrayList<>();
    // Focus on position 0 is taken as all entries, the same as choosing the dummy item in
    // selectSingle.
    if (position==0)
    {
      for (ListItem fl:fileList)
        if (!fl.isDummy())
          items.add(PathF.addEndSlash(arcMode ? arcDir:curDir)+fl.name);
    }
    else
    {
      ListItem fi=fileList.get(position);
      if (!fi.isDummy())
        items.add(PathF.addEndSlash(arcMode ? arcDir:curDir)+fi.name);
    }
    return items.toArray(new String[0]);
  }

  public void focusSelect(boolean toggle,boolean up)
  {
    int position=listView.getSelectedItemPosition();
    if (position!=AdapterView.INVALID_POSITION)
    {
      ListItem fi=fileList.get(position);
      fi.selected=toggle ? !fi.selected:true;
      ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();

      // A key press and release is sent so the focus moves on after marking, like keyboard
      // navigation.
      int key=up ? KeyEvent.KEYCODE_DPAD_UP:KeyEvent.KEYCODE_DPAD_DOWN;
      KeyEvent ke=new KeyEvent(KeyEvent.ACTION_DOWN,key);
      listView.dispatchKeyEvent(ke);
      ke=new KeyEvent(KeyEvent.ACTION_UP,key);
      listView.dispatchKeyEvent(ke);
    }
  }

  public boolean isAllSelected()
  {
    for (ListItem item : fileList)
      if (!item.isDummy() && !item.selected)
        return false;
    return true;
  }

  @Override
  public boolean isAnythingSelected()
  {
    if (fileList!=null)
      for (ListItem item : fileList)
        if (!item.isDummy() && item.selected)
          return true;
    return false;
  }

  public void setFixedSelection(String[] selection)
  {
    // Mark listed files only for not too large lists.
    final int LIST_SIZE=30;

    fixedSelection=selection;
    if (fixedSelection!=null && fixedSelection.length<=LIST_SIZE)
    {
      String[] names=new String[fixedSelection.length];
      for (int i=0;i<fixedSelection.length;i++)
        names[i]=PathF.pointToName(fixedSelection[i]);
      for (ListItem item:fileList)
      {
        if (!item.isDummy())
          for (String name:names)
            if (item.name.equals(name))
              item.selected=true;
      }
      ((FileListAdapter)listView.getAdapter()).notifyDataSetChanged();
      if (names.length>0)
        goTo(names[0]);
    }
  }
  
  @Override
  public void saveState(Bundle b)
  {
    super.saveState(b);
    b.putString("arcDir",arcDir);
    b.putString("lastArcName",lastArcName);
    b.putBoolean("autoSelected",autoSelected);
    b.putSerializable("arcinfo",arcInfo);
    b.putStringArray("fixedSelection",fixedSelection);

    // The archive listing is handed over through App instead of the Bundle. setState takes it back
    // and clears it.
    app.arcList=arcList;
  }

  @Override
  public void setState(Bundle b)
  {
    super.setState(b);

    arcDir=b.getString("arcDir");
    lastArcName=b.getString("lastArcName");
    autoSelected=b.getBoolean("autoSelected");
    arcInfo=(InfoArchive.ArcInfo)b.getSerializable("arcinfo");
    fixedSelection=b.getStringArray("fixedSelection");

    arcList=app.arcList;
    app.arcList=null;

    // If the archive listing did not survive, the archive is read again. arcMode is cleared until
    // that read completes.
    if (arcMode && (arcList==null || fileList==null))
    {
      // Archive data is not available, so read the archive again.
      arcMode=false;
      openArchive(lastArcName,arcDir);
    }
    else
    {
      setStatus();
      displayFiles();
    }
  }
}
