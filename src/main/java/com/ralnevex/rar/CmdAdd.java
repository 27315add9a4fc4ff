/*
 * Builds the command data for creating an archive and starts BackgroundCommand with operation type
 * 1 and request code 4. doContextAdd takes every option from the default profile, while doOptAdd
 * reads them from the extras of an options screen's result. getArcName opens GetArcNameActivity
 * with request code 1 to gather those options, passing only part of a long selection.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.util.Arrays;

public class CmdAdd
{

  // Called from context menu.
  public static void doContextAdd(Activity ParentActivity,String ArcName,String[] FullNames)
  {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    cmdData.fileNames=FullNames;
    cmdData.arcName=ArcName;
    GetArcNameActivity.ArchivingOptions Options=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(Options); // Read default compression options.
    // Every option here comes from the default profile, so no dialog is shown.
    cmdData.arcFormat=Options.arcFormat;
    cmdData.rar4=Options.rar4;
    cmdData.deleteFiles=Options.delFiles;
    cmdData.solid=Options.solid;
    cmdData.compMethod=Options.compMethod;
    cmdData.dictSize=Options.dictSize;
    if (cmdData.dictSize==0)
    {
      GetArcAdvancedFragment.DictRange range = new GetArcAdvancedFragment.DictRange();
      GetArcAdvancedFragment.getDictRange(range,Options.rar4);
      // A dictionary size of 0 in the profile is replaced by the default for the chosen format,
      // converted from megabytes to bytes.
      cmdData.dictSize=range.defaultDictSizeMB*1024*1024;
    }
    cmdData.recoverySize=Options.recoverySize;
    if (cmdData.recoverySize>0)
      cmdData.recoverySize=-cmdData.recoverySize;
    cmdData.volSize=Options.volSize;
    cmdData.volPause=Options.volPause;
    cmdData.recVolNumber=Options.recVolNum;
    cmdData.testArchived=Options.testArchived;
    cmdData.blake2=Options.blake2;
    cmdData.showTime=Options.showTime;
    cmdData.genArcName=Options.genArcName;
    // The mask is used only when archive names are generated; otherwise an empty mask is sent.
    cmdData.generateMask=cmdData.genArcName ? Options.arcNameMask:"";
    // A chosen comment file takes precedence over typed text. Typed text goes through
    // InfoArchive.textToComment, and that result is sent as the comment file.
    if (!Options.commentName.isEmpty()) // User selected the file with comment.
      cmdData.commentFile=Options.commentName;
    else
      if (!Options.commentText.isEmpty())
        cmdData.commentFile=InfoArchive.textToComment(Options.commentText);

    Intent ResIntent=new Intent(ParentActivity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",1);
    ResIntent.putExtra("cmddata",cmdData);

    ParentActivity.startActivityForResult(ResIntent,4);
  }


  // Called from Advanced Add options panel.
  public static void doOptAdd(Activity ParentActivity,FileListViewer fileList,Intent data)
  {
    RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
    cmdData.separateArc=data.getBooleanExtra("separc",false);
    // The argument passed is the inverse of the separate-archive flag.
    cmdData.fileNames=fileList.getSelected(!cmdData.separateArc);
    cmdData.arcName=data.getStringExtra("arcname");
    cmdData.arcFormat=data.getIntExtra("arcfmt",0);
    cmdData.rar4=data.getBooleanExtra("rar4",false);
    // A name without an extension gets one from the format, e.g. "backup" becomes "backup.rar" for
    // format 0 and "backup.zip" otherwise. A relative name is then placed in the list's current
    // folder.
    if (PathF.getExt(cmdData.arcName).isEmpty()) // Applying the default extension like .zip or .rar.
      cmdData.arcName+=(cmdData.arcFormat==0 ? ".rar":".zip");
    if (!PathF.isFullPath(cmdData.arcName)) // Not full name, need to add full path.
      cmdData.arcName=PathF.addEndSlash(fileList.getDir())+cmdData.arcName;
    cmdData.password=data.getCharArrayExtra("respsw");
    String hdrOpts=data.getStringExtra("resstr");
    // Header encryption is considered only when both a password and the "resstr" option string are
    // present, and it is on when that string contains "H".
    if (cmdData.password!=null && hdrOpts!=null)
      cmdData.encryptHeaders=hdrOpts.contains("H");
    cmdData.deleteFiles=data.getBooleanExtra("delfiles",false);
    cmdData.solid=data.getBooleanExtra("solid",false);
    // If an extra is missing, the defaults are method 3 and a dictionary of 1048576 bytes.
    cmdData.compMethod=data.getIntExtra("compmethod",3);
    cmdData.dictSize=data.getIntExtra("dictsize",1024*1024);
    cmdData.recoverySize=data.getIntExtra("rrsize",0);
    // A positive recovery size is negated, as in Clipboard.startCompress.
    if (cmdData.recoverySize>0)
      cmdData.recoverySize=-cmdData.recoverySize;
    cmdData.volSize=data.getLongExtra("volsize",0);
    cmdData.volPause=data.getBooleanExtra("volpause",false);
    cmdData.recVolNumber=data.getIntExtra("recvolnum",0);
    cmdData.testArchived=data.getBooleanExtra("testarchived",false);
    cmdData.blake2=data.getBooleanExtra("useblake2",false);
    cmdData.showTime=data.getBooleanExtra("showtime",false);
    cmdData.genArcName=data.getBooleanExtra("genaname",false);
    cmdData.generateMask=cmdData.genArcName ? data.getStringExtra("anamemask"):"";

    cmdData.commentFile=data.getStringExtra("arccmt");


    Intent ResIntent=new Intent(ParentActivity,BackgroundCommand.class);
    ResIntent.putExtra("cmdoptype",1);
    ResIntent.putExtra("cmddata",cmdData);

    ParentActivity.startActivityForResult(ResIntent,4);
  }


  public static void getArcName(Activity ParentActivity,String[] fileNames,String destPath)
  {
    // An empty selection shows a toast and opens nothing.
    if (fileNames.length==0)
    {
      Toast.makeText(ParentActivity,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    String[] namesSel;
    // Limit the number of names passed in the intent.
    final int MAX_NAMES=10;
    // At most 10 names go into the intent, e.g. 25 selected names pass only the first 10.
    if (fileNames.length>MAX_NAMES)
      namesSel=Arrays.copyOf(fileNames,MAX_NAMES);
    else
      namesSel=fileNames;

    Intent ResIntent=new Intent(ParentActivity,GetArcNameActivity.class);
    ResIntent.putExtra("selnames",namesSel);
    ResIntent.putExtra("destpath",destPath);
    ParentActivity.startActivityForResult(ResIntent,1);
  }
}
