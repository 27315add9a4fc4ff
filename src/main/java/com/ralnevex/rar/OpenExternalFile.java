/*
 * Connects the app with other apps: it opens a file in an external viewer, sends files, and turns
 * incoming file or content URIs into local paths. Content with no real file path is copied into a
 * new timestamped temp directory under the external files dir, and that directory is registered
 * for later removal by deleteTempFiles. Archived items are first extracted by BackgroundCommand
 * into such a temp dir, and fileToOpen records the target for a later doOpen or doSend; saveState
 * and setState keep it across recreation. getSourceData reads the host's launching intent and
 * either resolves file URIs directly or passes content URIs to OpenExternalStream.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class OpenExternalFile
{
  /**
   * Supplies the context for intents and toasts, and its listViewer is flagged for refresh after
   * sending.
   */
  MainActivity hostActivity;
  /**
   * Path of the file to open or, after sendFiles, the temp folder whose top-level entries doSend
   * sends when it is given null.
   */
  String fileToOpen;

  /**
   * Prefix for temp names; deleteTempFiles removes only entries whose name part starts with it.
   */
  public static String TEMP_PREFIX="_rartemp_";


  OpenExternalFile(MainActivity parentActivity)
  {
    hostActivity = parentActivity;
  }


  /**
   * Paths waiting for deletion; deleteTempFiles empties the list after each pass.
   */
  private static ArrayList<String> filesToDelete = new ArrayList<>();
  public static void addFileToDelete(String fname)
  {
    synchronized(OpenExternalFile.class)
    {
      filesToDelete.add(fname);
    }
  }


  public static void deleteTempFiles()
  {
    // Entries whose name lacks TEMP_PREFIX are not deleted, but the clear below still drops them
    // from the list.
    for (String fname : filesToDelete)
      if (PathF.pointToName(fname).startsWith(TEMP_PREFIX))
      {
        CmdDelete.deleteItem(new File(fname), null, null);
      }
    filesToDelete.clear();
  }


  // Return a new temp dir name inside external files dir.
  public static String getNewTempDir(final Activity hostActivity)
  {
    Context context=App.ctx();

    File tempDir=context.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable; the toast is posted to
    // the UI thread because this can run on OpenExternalStream's read thread.
    if (tempDir == null)
    {
      if (hostActivity != null)
        hostActivity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            Toast.makeText(hostActivity, R.string.no_external_storage,
                Toast.LENGTH_LONG).show();
          }
        });
      return(null);
    }

    CleanTemp.setWorker();

    // The name is built as <files dir>/_rartemp_open_<current millis>, so its name part always
    // carries TEMP_PREFIX.
    return(getTempName(tempDir, TEMP_PREFIX+"open_"));
  }


  public static String getTempName(File f, String name)
  {
    // The directory path with a trailing slash, then the given name, then
    // System.currentTimeMillis.
    return(PathF.addEndSlash(f.getAbsolutePath())+name+System.currentTimeMillis());
  }


  /**
   * Diagnostic listing that shows, for each archive extension, the MIME type MimeTypeMap maps it
   * to, or "null" if none, in a single message box.
   */
  public static void listMimeTypes(AppCompatActivity hostActivity)
  {
    String types[]=new String[]{"rar","zip","zipx","7z","arj","tar","gz","tgz","bz2","xz","z","Z"};
    MimeTypeMap mimeMap=MimeTypeMap.getSingleton();

    String msgText="";

    for (String type : types)
    {
      String mimeType = mimeMap.getMimeTypeFromExtension(type);
      msgText += type + ":" + ((mimeType == null) ? "null" : mimeType) + "\n";
    }

    MessageBox.show(hostActivity, 0, StrF.st(R.string.app_name), msgText, 46);
  }


  /**
   * Resolves a URI to a local path and returns null if the final name is not an existing file.
   * File and schemeless URIs use their path. For content URIs, the media DATA column is returned
   * if it names an existing file; otherwise the stream is copied into a new temp dir under its
   * display name. A non-null readThread receives progress and can stop the copy.
   */
  public static String uriToFilePath(final Activity hostActivity, Uri uri,
      OpenExternalStream.TaskFragment.ReadThread readThread)
  {
    Context context=App.ctx();
    if (uri==null)
      return(null);

    String fname = null;
    String scheme = uri.getScheme();
    if (scheme == null || scheme.equals("file"))
      fname = uri.getPath();
    else  if (scheme.equals("content"))
    {
      ContentResolver cr = context.getContentResolver();
      Cursor cursor = null;
      try
      {
        // Any failure of this query is ignored, and the copy below acts as the fallback.
        cursor = cr.query(uri, new String[]{ MediaStore.Images.ImageColumns.DATA }, null, null, null);
        if (cursor != null)
        {
          cursor.moveToFirst();
          fname = cursor.getString(0);
        }
      }
      catch (Exception ignored)
      {
      }
      if (cursor != null)
        cursor.close();
      if (fname!=null && new ExFile(fname).exists())
        return(fname); // Return only if name points to real file, not to another content.

      cursor=null;
      try
      {
        cursor=context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
      }
      catch (Exception ignored) {}

      // Falls back to the name from the data column if display name is unavailable.
      String shortName=fname;
      if (cursor != null)
      {
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0)
        {
          try
          {
            shortName=cursor.getString(nameIndex);
          }
          catch (Exception e)
          {  }
        }
        cursor.close();
      }

      if (shortName==null)
        shortName="filename.ext";
      // Keep only the name part, so the copy stays inside the temp dir.
      shortName=new File(shortName).getName();

      InputStream in = null;
      FileOutputStream out = null;

      String tempDir=getNewTempDir(hostActivity);
      if (tempDir==null)
        return(null);

      File file=new File(tempDir);
      file.mkdir();
      // The whole directory is registered rather than the copied file, so deleteTempFiles removes
      // the copy along with it.
      OpenExternalFile.addFileToDelete(file.getAbsolutePath());

      try
      {
        fname=PathF.addEndSlash(tempDir)+shortName;

        in=context.getContentResolver().openInputStream(uri);
        out=new FileOutputStream(fname);

        byte[] buf = new byte[32768];
        int len;
        long totalRead=0;
        // qloop counts reads; with the 0xf mask, progress is reported on reads 0, 16, 32 and so
        // on, at most 16 × 32 KB = 512 KB apart.
        int qloop=0;
        try
        {
          // The loop ends when read returns -1 at end of stream.
          while ((len=in.read(buf)) > 0)
          {
            out.write(buf, 0, len);
            totalRead+=len;

            if (readThread!=null)
            {
              if ((qloop++ & 0xf)==0) // Update progress value rarely to reduce CPU time wasting on graphics operations.
                readThread.progress(totalRead);
              // Breaking leaves a partial copy in place; ReadThread checks cancellation itself and
              // then reports no names.
              if (readThread.isCancelled())
                break;
            }
          }
        }
        catch(IOException e)
        {
          if (hostActivity!=null)
            hostActivity.runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(hostActivity, R.string.error_temp_file, Toast.LENGTH_LONG).show();
              }
            });
          // After a read or write error, fname falls back to the bare short name and the existence
          // check at the end decides the result.
          fname=shortName;
        }
      }
      catch(Exception e)
      {
        // Failures while opening either stream, such as FileNotFoundException, land here with the
        // same fallback.
        final String msg=String.format(StrF.st(R.string.error_file_open), shortName);
        if (hostActivity!=null)
          hostActivity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              Toast.makeText(hostActivity, msg, Toast.LENGTH_LONG).show();
            }
          });

        fname=shortName;
      }

      if (in!=null)
        try
        {
          in.close();
        }
        catch (Exception ignored) {}
      if (out!=null)
        try
        {
          out.close();
        }
        catch (Exception ignored) {}
    }

    // The existence check applies to every scheme, so a file URI pointing to a missing path also
    // gives null.
    return (fname==null || !new ExFile(fname).exists()) ? null : fname;
  }


  /**
   * Below API 24 a plain file URI is used. From API 24, file URIs can't be passed to other apps,
   * so scoped-storage paths go through ExFile.pathToUri and other paths through the app's
   * FileProvider authority. getUriForFile throws IllegalArgumentException for paths outside the
   * provider's roots.
   */
  Uri createUri(String name)
  {
    if (Build.VERSION.SDK_INT < 24)
      return (Uri.fromFile(new File(name)));
    else
    {
      if (ExFile.isScoped())
        return ExFile.pathToUri(name);
      Uri uri;
      try
      {
        uri = FileProvider.getUriForFile(App.ctx(), "com.ralnevex.rar.provider", new File(name));
      }
      catch(IllegalArgumentException e)
      {
        uri=new Uri.Builder().build(); // Return empty URI here then, causing normal failure message.
      }
      return(uri);
    }
  }


  public void doOpen()
  {
    Intent intent=new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (!new ExFile(fileToOpen).exists())
      return;

    MimeTypeMap mimeMap=MimeTypeMap.getSingleton();
    String ext=PathF.getExt(fileToOpen);
    String mime=mimeMap.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    if (mime==null)
      mime="application/x-"+ext; // Fallback MIME built from the extension.

    intent.setDataAndType(createUri(fileToOpen), mime);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    if (PathF.isArcName(fileToOpen))
    {
      // setClass makes the intent explicit, so the app itself handles archive files.
      intent.setClass(hostActivity, MainActivity.class);
    }

    if (hostActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()==0)
      intent.setDataAndType(createUri(fileToOpen), "*/*"); // No handler for this MIME type, allow any app.

    try
    {
      hostActivity.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      String msg=String.format(StrF.st(R.string.no_app_to_open), PathF.pointToName(fileToOpen));
      Toast.makeText(hostActivity, msg, Toast.LENGTH_SHORT).show();
    }
    catch (SecurityException e)
    {
    }
  }


  public void doSend(String files[])
  {
    // With null files, every direct child of the fileToOpen folder is sent; subfolders are sent as
    // their own paths, not expanded.
    if (files==null)
    {
      ArrayList<String> paths=new ArrayList<>();
      File folder=new File(fileToOpen);
      File filesList[]=folder.listFiles();
      if (filesList!=null)
        for (File fi : filesList)
          paths.add(fi.getAbsolutePath());
      files=paths.toArray(new String[0]);
    }

    if (files.length==0)
    {
        Toast.makeText(hostActivity, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
        return;
    }

    ArrayList<Uri> uriList=new ArrayList<>();
    for (String name : files)
      uriList.add(createUri(name));

    Intent intent=new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
    intent.setType("*/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    // The chooser header names the file when exactly one is sent and uses a generic title
    // otherwise.
    String header= (files.length==1) ? String.format(StrF.st(R.string.send_filename), PathF.pointToName(files[0])) : StrF.st(R.string.maincmd_send);

    try
    {
      hostActivity.startActivity(Intent.createChooser(intent, header));
    }
    catch(ActivityNotFoundException e)
    {
      // fileToOpen can be null when the caller supplied the files, so the first file names the
      // message instead.
      if (fileToOpen==null)
        fileToOpen=files[0];
      String msg=String.format(StrF.st(R.string.no_app_to_send), PathF.pointToName(fileToOpen));
      Toast.makeText(hostActivity, msg, Toast.LENGTH_SHORT).show();
    }

    // Makes the list viewer reload when the host resumes after the chooser.
    hostActivity.listViewer.updateOnResume=true;
  }


  /**
   * Dispatches the host's launching intent. SEND and SEND_MULTIPLE take their EXTRA_STREAM URIs
   * and mark them for sending, while VIEW takes the data URI. With no URIs the normal file list is
   * read. If every URI is file or schemeless, paths are resolved here and passed to
   * processExternalFiles; otherwise the whole list goes to OpenExternalStream under request code
   * 49 for a background copy with progress and cancel.
   */
  void getSourceData(MainActivity hostActivity)
  {
    Intent intent=hostActivity.getIntent();
    String action=intent.getAction();
    ArrayList<Uri> uriList=null;
    boolean sendFiles=false;
    if (action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)))
    {
      if (action.equals(Intent.ACTION_SEND_MULTIPLE))
      {
        uriList=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList==null)
        {
          MessageBox.show(hostActivity, 0, "", StrF.st(R.string.no_files_selected), 45);
          return;
        }
      }
      else
      {
        Uri singleUri=intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (singleUri==null)
        {
          MessageBox.show(hostActivity, 0, "", StrF.st(R.string.no_files_selected), 45);
          return;
        }
        uriList=new ArrayList<>();
        uriList.add(singleUri);
      }
      sendFiles=true;
    }

    // A VIEW intent with no data leaves uriList null and falls through to readFiles.
    if (action != null && action.equals(Intent.ACTION_VIEW))
    {
      Uri singleUri = intent.getData();
      if (singleUri != null)
      {
        uriList = new ArrayList<>();
        uriList.add(singleUri);
      }
    }

    if (uriList==null)
    {
      hostActivity.listViewer.readFiles();
      return;
    }

    boolean fileScheme=true;
    for (Uri uri : uriList)
    {
      String scheme = uri.getScheme();
      // A single URI of another scheme is enough to route the whole list through
      // OpenExternalStream.
      if (scheme != null && !scheme.equals("file"))
      {
        fileScheme=false;
        break;
      }
    }

    if (fileScheme)
    {
      String fileNames[]=new String[uriList.size()];
      for (int i=0; i < uriList.size(); i++)
        fileNames[i]=uriToFilePath(hostActivity, uriList.get(i), null);
      hostActivity.processExternalFiles(fileNames, sendFiles);
    }
    else
    {
      Intent uriIntent=new Intent(hostActivity, OpenExternalStream.class);
      uriIntent.putExtra("openexturilist", uriList);
      uriIntent.putExtra("openextsend", sendFiles);
      hostActivity.startActivityForResult(uriIntent, 49);
    }
  }


  /**
   * Extracts one archived file into a new temp dir with noPath set and overwriteMode 'Y', and
   * records where it will land. For example, "docs/a.txt" becomes "<temp>/a.txt" in fileToOpen.
   * BackgroundCommand reports back under request code 15.
   */
  void openArchived(String arcName, String fileName)
  {
    String tempDir=getNewTempDir(hostActivity);
    if (tempDir==null)
      return;
    RarJni.LibCmdData commandData=new RarJni.LibCmdData();
    commandData.arcName=arcName;
    commandData.fileNames=new String[1];
    commandData.fileNames[0]=fileName;
    commandData.destPath=tempDir;
    commandData.noPath=true;
    commandData.overwriteMode='Y';
    fileToOpen=PathF.addEndSlash(tempDir) + PathF.pointToName(fileName);

    Intent intent=new Intent(hostActivity, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 2);
    intent.putExtra("cmddata", commandData);
    hostActivity.startActivityForResult(intent, 15);
  }


  /**
   * Returns false for archive names so the caller can handle them. A file with a known MIME type
   * is always opened. With an unknown type, it opens only if some activity accepts a VIEW intent
   * with a null type; otherwise it returns false.
   */
  public boolean openAsFile(String fileName)
  {
    if (PathF.isArcName(fileName))
      return(false);

    String ext=PathF.getExt(fileName);
    String mime=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    if (mime==null)
    {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(createUri(fileName), mime);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      if (hostActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
        return(false);
    }

    openUnarchived(fileName);
    return(true);
  }


  public void openUnarchived(String fileToOpen)
  {
    this.fileToOpen=fileToOpen;
    doOpen();
  }


  /**
   * The "fileToOpen" key must match the one read in setState.
   */
  protected void saveState(Bundle outState)
  {
    outState.putString("fileToOpen", fileToOpen);
  }


  /**
   * There are three cases. An empty arcName sends the given files as they are, and an empty
   * selection sends the archive itself. Otherwise the selection is extracted with arcPath into a
   * temp dir, and fileToOpen points at that dir so doSend(null) can send its contents; the result
   * comes back under request code 24.
   */
  public void sendFiles(String arcName, String arcPath, String[] fileNames)
  {
    if (arcName.isEmpty())
    { // Send files located in external folder.
      doSend(fileNames);
      return;
    }
    if (fileNames.length==0)
    { // No files selected - assume send archive itself.
      String[] allFiles=new String[1];
      allFiles[0]=arcName;
      doSend(allFiles);
      return;
    }

    String tempDir=getNewTempDir(hostActivity);
    if (tempDir==null)
      return;

    RarJni.LibCmdData commandData=new RarJni.LibCmdData();
    commandData.arcName=arcName;
    commandData.fileNames=fileNames;
    commandData.destPath=tempDir;
    commandData.arcPath=arcPath;
    commandData.overwriteMode='Y';
    fileToOpen=tempDir;

    Intent intent=new Intent(hostActivity, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 2);
    intent.putExtra("cmddata", commandData);
    hostActivity.startActivityForResult(intent, 24);
  }


  protected void setState(Bundle savedState)
  {
    fileToOpen=savedState.getString("fileToOpen");
  }

}
