package com.ralnevex.rar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

// Main activity context menu.
public class ContextMenu {
  AppCompatActivity hostActivity;
  FileListViewer listViewer;
  private boolean restoreCurrent; // File which is selected by finger long click was 'current' file.

  ContextMenu(AppCompatActivity Activity, FileListViewer FileListViewer) {
    hostActivity = Activity;
    listViewer = FileListViewer;
  }

  public static void doCopy(AppCompatActivity HostActivity, FileListViewer Viewer, boolean ToMove) {
    Clipboard clipboard = Clipboard.getInstance();
    String Names[] = Viewer.getSelected(false);

    // With nothing selected, the focused item is copied or cut.
    if (Names.length == 0)
      Names = Viewer.getFocusSelected(); // Regardless if focus item is selected.

    // A null archive name marks plain files. Inside an archive the current archive folder is
    // stored along with it.
    clipboard.addNames(Viewer.arcMode ? Viewer.getArcName():null, Viewer.arcDir, Names, ToMove);

    // The clipboard toolbar is shown only when something was actually added.
    clipboard.showToolbar = !clipboard.isEmpty();
    HostActivity.supportInvalidateOptionsMenu();
  }

  public static void doPaste(AppCompatActivity HostActivity, FileListViewer FileListViewer) {
    // Paste needs write access to the archive or folder it writes into.
    if (!ExternalCard.isPathWritableInfo(HostActivity, FileListViewer.arcMode ? FileListViewer.getArcName():FileListViewer.curDir))
      return;
    Clipboard clipboard = Clipboard.getInstance();
    // Watching of the listed folder stops before the paste changes it.
    FileListViewer.stopFileWatching();
    boolean Result = FileListViewer.arcMode ?
        clipboard.paste(HostActivity, FileListViewer.getArcName(), FileListViewer.arcDir) :
        clipboard.paste(HostActivity, null, FileListViewer.curDir);
    // The toolbar stays visible after a failed paste, so the clipboard can be pasted again.
    if (Result) {
      clipboard.showToolbar = false;
      HostActivity.supportInvalidateOptionsMenu();
    }
  }

  private String getProposedArcName() {
    // Propose the archive name based on single selected item name.
    String BaseName=null;

    boolean Folder=false;
    if (listViewer.getSelectedCount()==1) { // Propose only if one item is selected.
      String SelectedNames[]=listViewer.getSelected(false);
      if (SelectedNames.length==1)
      {
        BaseName=PathF.pointToName(SelectedNames[0]);
        Folder=new File(SelectedNames[0]).isDirectory();
      }
    }
    if (BaseName==null) // Get the proposed archive name based on current folder name.
    {
      BaseName=PathF.pointToName(listViewer.curDir);
      // The name of the root folder is empty, so a fixed name is used instead.
      if (BaseName.length()==0) // Root folder.
        BaseName="archive";
    }

    GetArcNameActivity.ArchivingOptions Options=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(Options);
    // Format 0 in the default profile means RAR; every other value gives a ZIP name.
    String Extension=(Options.arcFormat==0) ? "rar":"zip";

    // A folder name keeps its dots and gets the extension appended, so folder "my.docs" gives
    // "my.docs.rar". A file has its extension replaced, so "notes.txt" gives "notes.rar".
    return Folder ? BaseName+"."+Extension:PathF.setExt(BaseName, Extension);
  }

  public static boolean isArchive(String Name) {
    // Check the file body by trying to open it as an archive.
    RarJni RarJni=new RarJni();
    RarJni.LibCmdData Data=new RarJni.LibCmdData();
    Data.arcName=Name;

    long Handle=RarJni.libArcOpen(Data);
    // Handles from 0 to LIBARCOPEN_MAXERROR are error codes, not open archives, so there is
    // nothing to close.
    if (Handle>=0 && Handle<=RarJni.LIBARCOPEN_MAXERROR)
      return false;
    // Any other value is a live handle and must be closed even though only the check result is
    // needed.
    RarJni.libArcClose(Data, Handle, null);
    return true;
  }

  // Process the file list long click.
  void processLongClick(View view, int index) {
    PopupMenu popup = new PopupMenu(hostActivity, view);
    MenuInflater Inflater = popup.getMenuInflater();
    Inflater.inflate(R.menu.context_main, popup.getMenu());
    Menu menu = popup.getMenu();
    // Rename is shown only for a single selected item, and inside an archive only for formats 0
    // and 1.
    menu.findItem(R.id.menu_mainctx_rename).setVisible(false); // Initial setting, may be overriden if single item is long clicked.

    // If clipboard is empty we do not allow to paste. Also if we are in archive mode
    // and current clipboard contains files already from an archive - we do not allow "paste here"
    // operation for them.
    Clipboard clipboard =Clipboard.getInstance();
    // Pasting archive contents into an archive is not offered.
    if (clipboard.isEmpty() || listViewer.arcMode && clipboard.isArcSource())
      menu.findItem(R.id.menu_mainctx_paste).setEnabled(false);

    // Creating folders and cutting files are not offered inside of archive.
    if (listViewer.arcMode) {
      menu.findItem(R.id.menu_mainctx_new_folder).setVisible(false);
      menu.findItem(R.id.menu_mainctx_cut).setVisible(false);
    }

    // Auto selecting long clicked file if user is trying to compress it or delete.
    restoreCurrent = listViewer.selectSingle(index);

    boolean SingleArchive = false;

    String arcName = listViewer.arcMode ? listViewer.getArcName() : null;
    // In normal file list mode we offer to open the single selected file as archive
    // if it is recognized as archive by its contents. If the file name is an archive name,
    // it is processed as archive directly.
    if (listViewer.getSelectedCount() == 1) {
      String[] Names = listViewer.getSelected(false);
      if (Names.length == 1) {
        if (listViewer.arcMode) {
          // Display rename menu item only for archive formats 0 and 1.
	  if (listViewer.arcInfo.arcFormat == 0 || listViewer.arcInfo.arcFormat == 1)
            menu.findItem(R.id.menu_mainctx_rename).setVisible(true);
        } else {
          menu.findItem(R.id.menu_mainctx_rename).setVisible(true);
          // An archive name is extracted directly. Only other files are probed by opening them,
          // which costs a library call per long click.
          if (PathF.isArcName(Names[0])) {
            arcName = Names[0];
          } else {
            // Check the file contents for other supported archive formats.
            SingleArchive = isArchive(Names[0]);
          }
        }
      }
    }
    menu.findItem(R.id.menu_mainctx_open_archive).setVisible(SingleArchive);

    CmdExtract.DestPathInfo RootFolder=null, DefFolder=null;

    if (arcName == null) {
      menu.findItem(R.id.menu_mainctx_extr_folder).setVisible(false);
      menu.findItem(R.id.menu_mainctx_extr_here).setVisible(false);
      menu.findItem(R.id.menu_mainctx_extr_options).setVisible(false);

      String addTitle = String.format(StrF.st(R.string.menu_mainctx_add_archive), getProposedArcName());
      menu.findItem(R.id.menu_mainctx_add_archive).setTitle(addTitle);
    } else {
      menu.findItem(R.id.menu_mainctx_add_archive).setVisible(false);
      menu.findItem(R.id.menu_mainctx_add_options).setVisible(false);

      RootFolder = CmdExtract.proposeDestPath(hostActivity, arcName, null, false, true);
      DefFolder = CmdExtract.proposeDestPath(hostActivity, arcName, null, false, false);

      String fld = RootFolder.path;
      fld = PathF.addEndSlash(PathF.pointToName(fld));

      // If a custom default path exists, offer to extract both to it
      // and to a subfolder inside of it.
      String ctxTitle;
      if (RootFolder.defPath != null) {
        // The path is shortened before it goes into the menu title.
        String defPath = StrF.truncate(PathF.addEndSlash(RootFolder.defPath), 5);
        ctxTitle = String.format(StrF.st(R.string.menu_mainctx_extr_folder), defPath);
        menu.findItem(R.id.menu_mainctx_extr_here).setTitle(ctxTitle);

        // The folder title shows the subfolder inside the custom default path, while "extract
        // here" shows the default path itself.
        fld = defPath + fld;
      }
      ctxTitle = String.format(StrF.st(R.string.menu_mainctx_extr_folder), fld);
      menu.findItem(R.id.menu_mainctx_extr_folder).setTitle(ctxTitle);
    }

    final String finalArcName = arcName;
    // Both paths stay null when no archive is involved. The extract items are hidden then, so they
    // are never read.
    final String extrDir = RootFolder == null ? null : RootFolder.path;
    final String extrHereDir = DefFolder == null ? null : DefFolder.path;

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          int id = item.getItemId();
          switch(id) {
            case R.id.menu_mainctx_add_archive: {
            // Use the external card if the current folder is not writable.
		    String destPath = listViewer.curDir;
		    if (!ExternalCard.isPathWritable(destPath)) {
			  destPath = ExternalCard.getExtCardPath(true);
			  if (destPath != null) ExternalCard.homeUsedInfo(hostActivity);
			}
		    // With no writable external card, the current folder is kept. The add command then
		    // deals with it not being writable.
		    if (destPath == null) destPath = listViewer.curDir;
            String ArcName = PathF.addEndSlash(destPath)+getProposedArcName();
            CmdAdd.doContextAdd(hostActivity, ArcName, listViewer.getSelected(true));
            break;
          } case R.id.menu_mainctx_add_options:
              listViewer.autoSelected = restoreCurrent;
              restoreCurrent = false;
              CmdAdd.getArcName(hostActivity, listViewer.getSelected(true), listViewer.getDir());
              break;
            case R.id.menu_mainctx_extr_here:
            case R.id.menu_mainctx_extr_folder:{
              // Outside an archive the whole chosen archive is extracted. Inside an archive only
              // the selected entries are used as masks.
              String[] Mask = {"*"};
              if (listViewer.arcMode) {
                Mask = listViewer.getSelected(true);
              }

              boolean ExtrHere = (id == R.id.menu_mainctx_extr_here);
              String DestPath = ExtrHere ? extrHereDir:extrDir;
              if (!ExternalCard.isPathWritable(DestPath)) {
                String ExtCardPath = ExternalCard.getExtCardPath(true);
                if (ExtCardPath != null) {
                  // Extracting "here" goes straight to the card root. The folder variant keeps the
                  // proposed subfolder name under the card root.
                  DestPath = ExtrHere ? ExtCardPath : (PathF.addEndSlash(ExtCardPath) + PathF.pointToName(extrDir));
                  ExternalCard.homeUsedInfo(hostActivity);
                }
              }

              CmdExtract.doContextExtract(hostActivity, finalArcName, listViewer.arcMode ? listViewer.arcDir : "",
                Mask, DestPath);
              break;
            } case R.id.menu_mainctx_extr_options: {
              CmdExtract.getExtrOpt(hostActivity, listViewer.getArcName(),
                listViewer.getSelected(listViewer.arcMode));
              listViewer.autoSelected = restoreCurrent;
              restoreCurrent = false;
              break;
            } case R.id.menu_mainctx_open_archive:
              String[] Masks = listViewer.getSelected(false);
              if (Masks.length == 1)
                listViewer.openArchive(Masks[0], "");
              break;
            case R.id.menu_mainctx_new_folder:
              if (ExternalCard.isPathWritableInfo(hostActivity, listViewer.curDir))
                NewFolder.askNewFolder(hostActivity, listViewer.curDir);
              break;
            case R.id.menu_mainctx_rename:
              listViewer.autoSelected = restoreCurrent;
              restoreCurrent = false;
              if (ExternalCard.isPathWritableInfo(hostActivity, listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir))
                CmdRename.askRename(hostActivity, listViewer);
              break;
            case R.id.menu_mainctx_copy:
            case R.id.menu_mainctx_cut:
              // No writability check here, so files can be copied or moved out of read-only folders.
              doCopy(hostActivity, listViewer, id == R.id.menu_mainctx_cut);
              break;
            case R.id.menu_mainctx_paste:
              doPaste(hostActivity, listViewer);
              break;
            case R.id.menu_mainctx_delete:
              if (ExternalCard.isPathWritableInfo(hostActivity, listViewer.arcMode ? listViewer.getArcName() : listViewer.curDir)) {
                listViewer.autoSelected = restoreCurrent;
                restoreCurrent = false;
                CmdDelete.askDelete(hostActivity, listViewer);
              }
              break;
            default: break;
          }
          // Every item counts as handled, including unknown ids.
          return true;
        }
      }
    );

    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
          // Dismiss also follows a chosen item, so this only deselects when no action took over
          // the auto-selected item.
          if (restoreCurrent) // Deselect previously selected item if user did not go to action menu.
            listViewer.selectAll(false);
        }
      }
    );

    popup.show();
  }
}
