/*
 * Holds one process-wide clipboard of item names cut or copied either from folders or from inside
 * an archive. paste decides the action from where the names came from and where they go. Folder to
 * folder is a copy, folder to archive is a compression, and archive to folder is an extraction.
 * Each action starts BackgroundCommand with its own operation type and request code. An
 * archive-to-archive paste is refused with a toast. A cut is cleared when its copy or compression
 * starts, so it can be pasted only once.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

// Support for clipboard operations also known as 'cut and paste'.
public enum Clipboard // Singleton class, we must have only one clipboard here.
{
  INSTANCE;

  private String srcArcName,srcArcDir;   // null if the source is not an archive.
  /**
   * A null value means the clipboard is empty; an empty array is never stored.
   */
  private String[] names;
  boolean cut;             // Cut to clipboard.
  boolean showToolbar;


  public static Clipboard getInstance()
  {
    return(INSTANCE);
  }


  public void addNames(String ArcName,String ArcDir,String[] ItemNames,boolean Cut)
  {
    srcArcName=ArcName;
    srcArcDir=ArcDir;
    // An empty selection is stored as null, so isEmpty needs only a null check.
    names=ItemNames.length==0 ? null:ItemNames;
    cut=Cut;
  }


  public String getPasteTitle()
  {
    // Builds the paste menu title. With more than four names it lists the first three, a count of
    // the hidden ones and the last one. For example, six names show names 0 to 2, "... (2)" and
    // name 5.
    String Title="";
    if (cut)
      Title+=StrF.st(R.string.menu_mainctx_cut)+" & ";
    Title+=StrF.st(R.string.menu_mainctx_paste);
    if (!isEmpty())
    {
      Title+="\n";
      String Indent="";
      // Indent if we display also archive name above files.
      if (srcArcName!=null)
        Indent="  ";
      if (srcArcName!=null)
        Title+="\n"+PathF.pointToName(srcArcName);
      if (names.length<=4)
        for (String CurName : names)
          Title+="\n"+Indent+PathF.pointToName(CurName);
      else
      {
        for (int I=0;I<3;I++)
          Title+="\n"+Indent+PathF.pointToName(names[I]);
        Title+="\n"+Indent+String.format("... (%d)",names.length-4);
        Title+="\n"+Indent+PathF.pointToName(names[names.length-1]);
      }
    }

    return(Title);
  }


  boolean isEmpty()
  {
    return(names==null);
  }


  boolean isArcSource()
  {
    return(srcArcName!=null);
  }


  private void startCopy(Activity activity,String FolderName)
  {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    cmdData.fileNames =names;
    cmdData.destPath =FolderName;
    cmdData.deleteFiles =cut;
    // A cut is cleared as soon as the copy starts, so the same items are not moved twice.
    if (cmdData.deleteFiles)
      names=null;

    Intent ResIntent=new Intent(activity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",8);
    ResIntent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(ResIntent,20);
  }


  private void startExtract(Activity activity,String FolderName)
  {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    GetExtrOptActivity.readSavedSettings(cmdData);
    cmdData.arcName =srcArcName;
    cmdData.arcPath =srcArcDir;
    cmdData.fileNames =names;
    cmdData.destPath =FolderName;
    // Uses the saved extraction settings except for the overwrite mode, which is set to '?' here.
    cmdData.overwriteMode='?';

    Intent ResIntent=new Intent(activity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",2);
    ResIntent.putExtra("cmddata",cmdData);

    activity.startActivityForResult(ResIntent,5);
  }


  private void startCompress(Activity activity,String ArcName, String ArcPath)
  {
    GetArcNameActivity.ArchivingOptions Options=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(Options); // Read default compression options.
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    cmdData.fileNames =names;
    cmdData.arcName =ArcName;
    // The archive format is set to 0, the format that CmdAdd.doOptAdd gives the ".rar" extension,
    // whatever the default profile holds.
    cmdData.arcFormat =0;
    cmdData.arcPath =ArcPath;
    cmdData.deleteFiles =cut;
    if (cmdData.deleteFiles)
      names=null;

    cmdData.compMethod =Options.compMethod;
    cmdData.dictSize =Options.dictSize;
    if (cmdData.dictSize==0)
    {
      // Fall back to the default dictionary size.
      GetArcAdvancedFragment.DictRange range = new GetArcAdvancedFragment.DictRange();
      GetArcAdvancedFragment.getDictRange(range,Options.rar4);
      // The fallback size is converted from megabytes to bytes, e.g. 32 MB gives 33554432.
      cmdData.dictSize=range.defaultDictSizeMB*1024*1024;
    }

    cmdData.recoverySize =Options.recoverySize;
    // A positive recovery size is made negative before it is passed on, as in CmdAdd.
    if (cmdData.recoverySize>0)
      cmdData.recoverySize=-cmdData.recoverySize;
    cmdData.testArchived =Options.testArchived;
    cmdData.blake2 =Options.blake2;

    Intent ResIntent=new Intent(activity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",1);
    ResIntent.putExtra("cmddata",cmdData);
    activity.startActivityForResult(ResIntent,4);
  }


  public boolean paste(Activity activity,String ArcName,String FolderName)
  {
    if (isEmpty())
      return(false);

    // A null ArcName means the target is a plain folder. For example, an archive source with a
    // folder target goes to startExtract.
    if (srcArcName==null && ArcName==null)
      startCopy(activity,FolderName);
    else
      if (srcArcName==null)
        startCompress(activity,ArcName, FolderName);
      else
      {
        if (ArcName!=null)
        {
          Toast.makeText(App.ctx(), R.string.cannot_paste_arc_to_arc, Toast.LENGTH_LONG).show();
          return(false);
        }
        else
          startExtract(activity,FolderName);
      }
    return(true);
  }
}
