/*
 * Lets the user pick a file, pick a folder, or choose a file name for saving, and hands the choice
 * back to the caller as the "browseres" extra of a RESULT_OK result. onCreate reads the mode flags
 * from the launching intent, picks one of three layouts and points the inner list viewer at a
 * start directory. The viewer then handles clicks, directory changes and a back history.
 * Navigation-drawer events and some activity results are forwarded to the viewer. Back presses
 * close the drawer first, then walk the history, and only then leave the screen.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Browse extends AppCompatActivity
 implements NavDrawer.Callback
{
  /**
   * Set from the "browseflonly" extra; it picks the folder layout, the help topic and the listing
   * mode passed to readFiles.
   */
  boolean browseForFolder;
  boolean saveFile;
  /**
   * Set from the "browseflt" extra, so it is null when the caller sent no filter.
   */
  String[] filter;
  FileListViewer listViewer;
  NavDrawer navDrawer;


  private class FileListViewer extends FileListBase
  {
    FileListViewer(AppCompatActivity Activity)
    {
      super(Activity, R.id.browse_list, false);
    }

    /**
     * Records the current folder in the history before moving. After the reread it places the list
     * on the folder just left, so after going up that folder is where the list is positioned.
     */
    public void changeDir(String DestPath,boolean RefreshNow)
    {
      historyAdd();
      String LastDir=curDir;
      curDir=super.changeDir(curDir,DestPath);
      readFiles();
      goTo(LastDir);
    }

    /**
     * Shows curDir in the name label before listing, so the label always matches the folder being
     * read.
     */
    @Override public void readFiles()
    {
      ((TextView)hostActivity.findViewById(R.id.browse_selectedname)).setText(curDir);
      readFiles(filter,browseForFolder);
    }

    @Override protected void dirContentsChanged()
    {
      // The flag is raised only for this reread, so a change of contents does not move the list,
      // while normal navigation still does.
      preservePosition=true;
      readFiles();
      preservePosition=false;
    }

    @Override public void historyAdd()
    {
      // historyBack raises historyLock around its own changeDir, so stepping back does not push
      // the folder onto the history again.
      if (!historyLock)
        super.historyAdd(curDir);
    }

    public boolean historyBack()
    {
      String DirName;
      // Pops entries until one is an existing directory. It returns false once the history is used
      // up, which lets onBackPressed fall back to the default back action.
      while ((DirName=historyGet())!=null)
      {
        // Inaccessible entries are not deleted, just skipped.
        ExFile CurDirFile=new ExFile(DirName);
        if (CurDirFile.exists() && CurDirFile.isDirectory())
        {
          historyLock=true;
          changeDir(DirName,true);
          historyLock=false;
          return(true);
        }
      }
      return(false);
    }


    @Override protected void processClick(ListItem li)
    {
      // A folder is entered. A file only fills the name field in save mode, and in any other mode
      // it ends the activity with its full path.
      if (li.dir)
        changeDir(li.name,true);
      else
        if (saveFile)
          ((EditText)findViewById(R.id.browse_savename)).setText(li.name);
        else
        {
          Intent ResIntent=new Intent();
          ResIntent.putExtra("browseres",PathF.addEndSlash(curDir)+li.name);
          Browse.this.setResult(RESULT_OK,ResIntent);
          Browse.this.finish();
        }
    }


    @Override protected void processLongClick(View v,int Position)
    {
      PopupMenu popupMenu = new PopupMenu(hostActivity, v);
      MenuInflater inflater = popupMenu.getMenuInflater();
      inflater.inflate(R.menu.context_browse, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(
         new PopupMenu.OnMenuItemClickListener()
         {
          @Override public boolean onMenuItemClick(MenuItem item)
          {
            // Only the new-folder item has an action, but every item returns true, so any click
            // counts as handled.
            if (item.getItemId() == R.id.menu_mainctx_new_folder)
              NewFolder.askNewFolder(hostActivity, curDir);
            return(true);
          }
        });
        popupMenu.show();
    }
  }


  public void btncancel_clicked(View v)
  {
    // The caller gets RESULT_CANCELED with no data.
    setResult(RESULT_CANCELED);
    finish();
  }



  public void btnfolderonly_clicked(View v)
  {
    Intent ResIntent=new Intent();
    // Returns the folder itself with a trailing slash added.
    ResIntent.putExtra("browseres",PathF.addEndSlash(listViewer.curDir));
    setResult(RESULT_OK,ResIntent);
    finish();
  }


  public void btnhelp_clicked(View v)
  {
    Intent TopicIntent=new Intent(this,Help.class);
    TopicIntent.putExtra("helptopic",saveFile ? "save_file.html":(browseForFolder ? "browse_for_folder.html":"browse_for_file.html"));
    startActivity(TopicIntent);
  }


  public void btnok_clicked(View v)
  {
    Intent ResIntent=new Intent();
    // In save mode the typed name is joined to the folder, e.g. "/sdcard/Download" and "a.rar"
    // give "/sdcard/Download/a.rar". In other modes the bare curDir is returned.
    if (saveFile)
    {
      String FileName=((EditText)findViewById(R.id.browse_savename)).getText().toString();
      ResIntent.putExtra("browseres",PathF.addEndSlash(listViewer.curDir)+FileName);
    }
    else
      ResIntent.putExtra("browseres",listViewer.curDir);
    setResult(RESULT_OK,ResIntent);
    finish();
  }


  @Override public void onActivityResult(int RequestCode, int ResultCode, Intent Data)
  {
    super.onActivityResult(RequestCode, ResultCode, Data);
    switch(RequestCode)
    {
      case 19: // Folder creation.
        if (ResultCode==RESULT_OK)
        {
          String FullNewName=Data.getStringExtra("foldername");
          NewFolder.createFileFolder(this,FullNewName);
          listViewer.readFiles();
          listViewer.goTo(FullNewName);
        }
        break;
      case 32: // Open an archive or a folder.
        if (ResultCode==RESULT_OK)
        {
          String ArcFileName=Data.getStringExtra("arcname");
          String ArcDirName=Data.getStringExtra("foldername");
          // A result with an archive name opens that archive; without one, only the folder is
          // entered.
          if (ArcFileName!=null)
            listViewer.openArchive(ArcFileName,ArcDirName);
          else
            listViewer.changeDir(ArcDirName,true);
        }
        break;
      case 35: // Result passed to ExFile.
        ExFile.onActivityResult(this,RequestCode,ResultCode,Data);
    }
  }


  @Override public void onConfigurationChanged(Configuration NewConfig)
  {
    super.onConfigurationChanged(NewConfig);

    // Sync for ActionBarDrawerToggle.
    navDrawer.mDrawerToggle.onConfigurationChanged(NewConfig);
  }

  @Override
  public void navigationEvent(int groupNumber, int childNumber, String itemText)
  {
    listViewer.navigationEvent(groupNumber, childNumber, itemText);
  }


  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate and before any view is inflated, so that it applies
    // to them.
    SystemF.setTheme(this,1);
    super.onCreate(savedInstanceState);

    Intent Src=getIntent();
    browseForFolder=Src.getBooleanExtra("browseflonly",false);
    saveFile=Src.getBooleanExtra("browsesavefile",false);
    filter=Src.getStringArrayExtra("browseflt");

    navDrawer = new NavDrawer(this);

    int viewRes=saveFile ? R.layout.activity_browse_save :
        (browseForFolder ? R.layout.activity_browse_folder: R.layout.activity_browse_file);

    // The layout is wrapped by the drawer and set as content before navDrawer.init and the
    // findViewById calls, which need the views to exist.
    View view = navDrawer.getContentView(viewRes);
    setContentView(view);
    navDrawer.init();

    SystemF.scaleFont(this,(TextView)findViewById(R.id.browse_selectedname));
    SystemF.scaleFont(this,(TextView)findViewById(R.id.browse_savename_title));
    SystemF.scaleFont(this,(TextView)findViewById(R.id.browse_savename));

    Toolbar toolbar = (Toolbar) findViewById(R.id.browse_toolbar);
    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar supportActionBar=getSupportActionBar();
    supportActionBar.setHomeButtonEnabled(true);
    supportActionBar.setDisplayHomeAsUpEnabled(true);

    if (Src.getBooleanExtra("browsenofolderonly",false))
      findViewById(R.id.browse_folderonly).setVisibility(View.GONE);

    listViewer = new FileListViewer(this);
    String DirName;
    // A fresh start takes its folder from the "browsesrc" extra; a recreated activity uses the
    // "CurDir" value stored by onSaveInstanceState.
    if (savedInstanceState==null)
    {
      DirName=Src.getStringExtra("browsesrc");
      if (saveFile)
      {
        String FileName=Src.getStringExtra("fname");
        ((EditText)findViewById(R.id.browse_savename)).setText(FileName);
      }
    }
    else
    {
      DirName=savedInstanceState.getString("CurDir");
      listViewer.setState(savedInstanceState);
    }
    // The folder is normalized: an empty name becomes "/", and a trailing slash is cut, e.g.
    // "/sdcard/" becomes "/sdcard".
    if (DirName.isEmpty())
      DirName="/";
    if (DirName.endsWith("/") && DirName.length()>1) // length>1 to keep "/" in DirName unchanged.
      DirName=DirName.substring(0,DirName.length()-1);
    setTitle(Src.getIntExtra("browsetitle",R.string.browse_common));
    listViewer.curDir=DirName;
    listViewer.readFiles();
  }


  @Override protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Sync for ActionBarDrawerToggle.
    navDrawer.mDrawerToggle.syncState();
  }


  @Override public void onBackPressed()
  {
    // The priority is to close an open drawer, then step back in the history, then do the default
    // back action.
    if (navDrawer.isOpen())
      navDrawer.close();
    else
      if (!listViewer.historyBack())
        super.onBackPressed();
  }


  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    // Pass the event to ActionBarDrawerToggle.
    if (navDrawer.mDrawerToggle.onOptionsItemSelected(item))
    {
      return true;
    }

    // Returns true whether or not the drawer toggle handled the item, so no other menu handling
    // happens here.
    return true;
  }


  @Override protected void onSaveInstanceState(Bundle State)
  {
    super.onSaveInstanceState(State);
    // Keeps the folder under the "CurDir" key that onCreate reads back.
    State.putString("CurDir",listViewer.curDir);
    listViewer.saveState(State);
  }


  // Called when the application goes into background and user screen may turn off.
  @Override public void onPause()
  {
    super.onPause();
    listViewer.activityPaused();
  }


  @Override public void onResume()
  {
    super.onResume();
    listViewer.activityResumed();
  }
}
