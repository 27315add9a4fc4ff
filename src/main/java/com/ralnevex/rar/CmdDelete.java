/*
 * Deletes items either through a confirmation dialog, directly on disk, or inside an archive.
 * askDelete words the question to fit the current selection and shows it as MessageBox 44; the
 * dialog's result is handled elsewhere. deleteItem removes files and folders on the calling
 * thread, with optional cancellation and progress reports. doDelete hands deletion inside an
 * archive to BackgroundCommand with operation type 4 and request code 7.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class CmdDelete
{

  public static void askDelete(AppCompatActivity activity,FileListViewer listViewer)
  {
    String[] Names = listViewer.getSelected(listViewer.arcMode);
    if (Names.length==0)
    {
      Toast.makeText(activity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
      return;
    }
    String MsgText;
    if (Names.length==1)
      if (Names[0].equals("*"))
        MsgText = StrF.st(R.string.ask_del_entire_arc);
      else
        if (Names[0].endsWith("/*"))
          MsgText = String.format(StrF.st(R.string.ask_del_entire_folder), Names[0].substring(0,Names[0].length()-2));
        else
          MsgText = String.format(StrF.st(R.string.ask_del_single), Names[0]);
    else
      MsgText = String.format(StrF.st(R.string.ask_del_multiple), Names.length);

    int MsgButtons = 1;
    // When everything is selected outside an archive and the folder is the root of internal
    // storage or of an external card or drive, a stronger message is shown and bit 0x40000000 is
    // added to the buttons value.
    if (!listViewer.arcMode && listViewer.isAllSelected())
    {
      boolean DirIsRootDir=listViewer.curDir.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
      boolean DirIsExternalCard=false;
      ExternalCard.ExDirItem exItem=ExternalCard.getDirItem(listViewer.curDir);
      if (exItem!=null && exItem.rootDir!=null && listViewer.curDir.equals(exItem.rootDir))
        DirIsExternalCard=true;
      if (DirIsRootDir)
        MsgText = StrF.st(R.string.ask_del_int_card);
      if (DirIsExternalCard)
        MsgText = StrF.st(exItem.usb ? R.string.ask_del_drive:R.string.ask_del_ext_card);
      if (DirIsRootDir || DirIsExternalCard)
        MsgButtons|=0x40000000;
    }
    MessageBox.show(activity, MsgButtons, StrF.st(R.string.maincmd_delete), MsgText, 44);
  }


  // Recursively delete a file or folder. Thread and API can be null.
  static public void deleteItem(File item,BackgroundFragment.BackgroundAsyncThread pb,BackgroundAPI bgAPI)
  {

    // Continue recursion only if item is directory, but not symbolic link to it.
    // If we follow a link, we can enter into the infinite cycle.
    if (item.isDirectory() && !SystemF.isSymlink(item))
    {
      // Children are deleted first, so a folder is already empty when its own delete call runs.
      File[] NestedItems = item.listFiles();
      // NestedItems can be null if we do not have the access to this folder.
      if (NestedItems!=null)
        for (File NestedItem : NestedItems)
          // Skip overly long paths.
          if (NestedItem.getAbsolutePath().length() < 2048)
            deleteItem(NestedItem,pb,bgAPI);
    }
    // Cancellation is checked after the children and before each delete, so a cancelled run leaves
    // the parents in place.
    if (pb!=null && pb.isCancelled())
      return;
    boolean result=item.delete();
    if (bgAPI!=null)
    {
      // Each item is reported after its delete attempt, and any failure is added as an error
      // message.
      bgAPI.startFileProcess(item.getName(), R.string.deleting);
      if (!result)
        bgAPI.addMessage(-1,String.format(StrF.st(R.string.error_file_delete),item.getName()),true);
    }
  }


  public static void doDelete(MainActivity activity,String arcName,String[] fullNames)
  {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    // The names are deleted inside arcName by the background command, not on disk here.
    cmdData.fileNames=fullNames;
    cmdData.arcName=arcName;

    Intent ResIntent=new Intent(activity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",4);
    ResIntent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(ResIntent,7);
  }
}
