package com.ralnevex.rar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background task which copies or moves files. When moving, we try to rename
 * files and folders first and copy them only if renaming failed.
 */

public class TaskCopy 
{
  
  private BackgroundFragment bckFragment;
  private BackgroundFragment.BackgroundAsyncThread bckThread; // Background processing thread.
  private BackgroundAPI api; // We call it to add report messages to log and lines shown in progress bar.
  
  // Source names, destination path and copy options.
  private RarJni.LibCmdData cmdData; 
  
  private long totalSize; // Total size of files to copy.
  private long processedSize; // Size of already copied data.
  
  /**
   * Takes the thread from the fragment at construction time, so later cancellation checks go to
   * the thread that was current when the task was created.
   */
  TaskCopy(BackgroundFragment bckFragment,RarJni.LibCmdData cmdData,BackgroundAPI api)
  {
    this.bckFragment=bckFragment;
    this.bckThread=bckFragment.bckThread;
    this.cmdData=cmdData;
    this.api=api;
  }


  // Add file to total file size statistics or enumerate subdirectories recursively.
  private void calcItemSize(ExFile item)
  {
    if (bckThread.isCancelled())
      return;

    // Symlinked folders are counted by their own length, not walked, so a link loop cannot recurse
    // forever and linked content is not counted twice.
    if (item.isDirectory() && !SystemF.isSymlink(item))
    {
      ExFile[] dirFiles=item.listFiles();
      if (dirFiles!=null)
      {
        for (ExFile subItem : dirFiles)
          calcItemSize(subItem);
      }
    }
    else
      totalSize+=item.length();
  }
  
  
  // Copy or move directory. When moving, we try to rename the directory first.
  private void copyDirectory(ExFile srcDir,ExFile destDir)
  {
    if (!srcDir.exists())
    { // Source directory disappeared.
      String message=String.format(StrF.st(R.string.error_file_open),srcDir.getAbsolutePath());
      api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(),message,true);
      return;
    }

    // Rename is tried only when moving into a new folder; an existing destination is merged file
    // by file so its current contents are kept.
    if (cmdData.deleteFiles && !destDir.exists()) // If deleting source and destination does not exist.
    {
      // If rename was successful, we finished processing. Otherwise
      // we copy directory contents and delete the source afterwards.
      if (renameFile(srcDir,destDir))
      {
        api.startFileProcess(srcDir.getName(),R.string.copying_title);
        return; 
      }
    }
    
    // Only the last path element is created; parents already exist because callers descend one
    // level at a time.
    if (destDir.exists() || destDir.mkdir()) // No need to create parent dir, we recursively call copy after it.
    {
      ExFile[] dirFiles=srcDir.listFiles();
      if (dirFiles==null)
      { // Directory contents cannot be listed.
        String message=String.format(StrF.st(R.string.error_file_find),srcDir.getAbsolutePath()+"/*");
        api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(),message,true);
      }
      else
        for (ExFile subItem : dirFiles)
        {
          if (bckThread.isCancelled())
            return;

          if (subItem.isDirectory() && !SystemF.isSymlink(subItem))
            copyDirectory(subItem, new ExFile(destDir, subItem.getName()));
          else
            copyFile(subItem, new ExFile(destDir, subItem.getName()));
        }
    }
    else
    { // Directory creation failed.
      String message=String.format(StrF.st(R.string.error_folder_create),srcDir.getAbsolutePath());
      api.addMessage(Messages.UIERROR_DIRCREATE.ordinal(),message,true);
      return;
    }

    // The source folder is deleted only after its contents were moved, so if any child was skipped
    // or failed, the folder stays non-empty and the delete fails.
    if (cmdData.deleteFiles)
      srcDir.delete(); // Here we are if directory was not renamed to a new location.
  }
  
  
  // Copy file contents.
  private void copyFile(ExFile srcFile,ExFile destFile)
  {
    boolean cancelled=false;
    boolean copyFailed=false;
    
    // Overwrite mode 'Y' skips the prompt, 'N' skips the file, and any other mode asks the user.
    if (cmdData.overwriteMode != 'Y' && destFile.exists()) // Target already exists.
    {
      if (cmdData.overwriteMode == 'N') // Never overwrite.
      { 
        return; // Skip this file.
      }

      String answer=api.askReplace(destFile.getAbsolutePath(),srcFile.length(),srcFile.lastModified()/1000L,true);
      // "N" and "AN" skip this file only; any answer other than these and "C" falls through and
      // overwrites.
      if (answer.equals("N") || answer.equals("AN"))
        return;
      else
        if (answer.equals("C"))
        {
          bckThread.cancel();
          return;
        }
    }
    
    api.startFileProcess(srcFile.getName(),R.string.copying_title);
    // A successful rename skips the whole stream copy, so processedSize is not advanced for moved
    // files and the progress bar can finish below 100%.
    if (cmdData.deleteFiles && renameFile(srcFile,destFile)) // If rename is possible, we finished processing.
      return;
   
    // Source modification time to set for the copy.
    long lastModified=srcFile.lastModified();

    // Declared outside of try, so they can be closed in finally.
    OutputStream outputStream=null;
    InputStream inputStream=null;
    
    try
    {
      inputStream=ExFile.getInputStream(srcFile);
      if (inputStream==null)
      { // Source file cannot be opened.
        String message=String.format(StrF.st(R.string.error_file_open),srcFile.getAbsolutePath());
        api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(),message,true);
        return;
      }

      outputStream=ExFile.getOutputStream(destFile);
      
      int bufSize=0x8000;
      byte buffer[]=new byte[bufSize];
      int read,counter=0;
      while ((read=inputStream.read(buffer))>0)
      {
        // Progress and cancellation are checked on the 1st, 33rd, 65th... buffer, that is about
        // once per 1 MB with 32 KB buffers.
        if ((counter++ & 0x1f)==0) // 0x1f to process progress info once per 32 buffers.
        {
          api.totalProgress(80, processedSize, totalSize);

          if (bckThread.isCancelled())
          { // In case user cancelled copying we delete partially created file.
            cancelled=true;
            break;
          }
        }
        outputStream.write(buffer, 0, read);
        processedSize+=read;
      }
    }
    catch (IOException e)
    {
      String message=String.format(StrF.st(R.string.error_file_copy),srcFile.getAbsolutePath(),destFile.getAbsolutePath());
      api.addMessage(Messages.UIERROR_FILECOPY.ordinal(),message,true);
      String msg=e.getLocalizedMessage();
      if (msg!=null)
        api.addMessage(-1,Messages.SYS_ERR_PREFIX+msg,false);
      copyFailed=true;
    }
    finally
    {
      try
      {
        if (inputStream != null)
          inputStream.close();
        if (outputStream != null)
        {
          try
          {
            outputStream.close();
          }
          catch (IOException e)
          { // Buffered data is written on close, so the copy is incomplete.
            if (!cancelled && !copyFailed)
              api.addMessage(Messages.UIERROR_FILECOPY.ordinal(),String.format(StrF.st(R.string.error_file_copy),srcFile.getAbsolutePath(),destFile.getAbsolutePath()),true);
            copyFailed=true;
          }
        }
        
        // The destination is removed on cancel or error, and the source is deleted only after a
        // complete copy, so a move never loses the only copy.
        if (cancelled || copyFailed)
          destFile.delete(); // Remove partially created file.
        else
        {
          if (cmdData.deleteFiles)
          {
            srcFile.delete(); // Deleting original source file if it was copied instead of renamed.
          }

          // The timestamp is set after the streams are closed, because writing through an open
          // stream could update it again.
          destFile.setLastModified(lastModified);
        }
      } 
      catch (IOException e) {}
    }
  }
  
  
  // If source and target are the same, we create a modified name.
  // If original name is "file", names "file1", "file2" and so on are checked,
  // so we find first unused name.
  
  // Returns null if names are different and ordinary copy procedure must be used.
  // Returns a newly created ExFile if names are identical and we create second copy.
  private ExFile pasteNumericName(ExFile srcFile, ExFile destFile) 
  {
    // A numbered name is made only for a plain copy of a single item onto itself; moves and
    // multi-item copies go on to the copy-into-itself check instead.
    if (!cmdData.deleteFiles && cmdData.fileNames.length == 1 && srcFile.getAbsolutePath().equals(destFile.getAbsolutePath()))
    {
      String srcExt=PathF.getExt(srcFile.getAbsolutePath());
      String srcMain=PathF.setExt(srcFile.getAbsolutePath(),null);

      int charPos=srcMain.length();
      // Trailing digits are split off so "file7.txt" continues as "file8.txt", not "file71.txt".
      while (charPos>0 && Character.isDigit(srcMain.charAt(charPos-1)))
        charPos--;

      String numberPart=srcMain.substring(charPos);
      srcMain=srcMain.substring(0, Math.min(srcMain.length(), charPos));
      
      int number=0;
      try
      {
        number=Integer.valueOf(numberPart);
      }
      catch(NumberFormatException e)
      {
        // Source file name does not have a number at the end, so we'll use "file1"
        // instead of "file".
      }

      // The search stops after 999 tries and returns null, in which case the caller treats the
      // pair as copy-into-itself.
      for (int i=1;i<1000;i++)
      {
        String newName=srcMain+(number+i);
        if (!srcExt.isEmpty())
          newName+="."+srcExt;

        ExFile newFile=new ExFile(newName);
        if (!newFile.exists()) // Returning the new name, if it does not exist.
          return newFile;
      }
    }
    return null;
  }
  
  
  // Return "true" if copied onto itself.
  private boolean copyIntoItself(ExFile srcFile,ExFile destFile)
  {
    // End slashes stop "/a/bc" from matching source "/a/b", while a copy into "/a/b/c" is still
    // caught.
    String srcPath=PathF.addEndSlash(srcFile.getAbsolutePath());
    String destPath=PathF.addEndSlash(destFile.getAbsolutePath());
    if (destPath.startsWith(srcPath))
    {
      String message=String.format(StrF.st(R.string.copy_into_itself),srcFile.getName());
      api.addMessage(-1,message,false);
      return true;
    }
    return false;
  }
  
  
  private boolean renameFile(ExFile srcFile,ExFile destFile)
  {
    try
    {
      // Remove existing destination before renaming.
      if (destFile.exists())
        destFile.delete();

      // renameTo works only within one file system; across storage volumes it returns false and
      // the caller copies instead.
      return srcFile.renameTo(destFile);
    }
    catch (SecurityException e)
    {
      // No permission to rename, so the caller will copy instead.
      return false;
    }
  }
  

  public void process()
  {
    // Both counters are reset so process can run again; sizes are summed in full before copying so
    // progress has a fixed total.
    processedSize=0L;
    totalSize=0L;

    // Calculate full file size first.
    for (String name : cmdData.fileNames)
    {
      if (bckThread.isCancelled())
        break;
      ExFile file = new ExFile(name);
      calcItemSize(file);
    }

    for (String name : cmdData.fileNames)
    {
      if (bckThread.isCancelled())
        break;

      ExFile srcFile=new ExFile(name);

      if (!srcFile.exists())
      { // Source file disappeared.
        String message=String.format(StrF.st(R.string.error_file_open),srcFile.getAbsolutePath());
        api.addMessage(Messages.UIERROR_FILEOPEN.ordinal(),message,true);
        continue;
      }

      // Destination full path to use in creating ExFile and reporting an error if any.
      String destFull=PathF.addEndSlash(cmdData.destPath) + PathF.pointToName(name);

      ExFile destFile=new ExFile(destFull);

      ExFile pasteName;
      if ((pasteName=pasteNumericName(srcFile,destFile))!=null)
        destFile=pasteName;
      else
        if (copyIntoItself(srcFile,destFile))
        {
          // We have already given an appropriate message, so we continue
          // with next file skipping this one.
          continue;
        }

      if (srcFile.isDirectory() && !SystemF.isSymlink(srcFile))
        copyDirectory(srcFile, destFile);
      else
        copyFile(srcFile, destFile);

      // The final path is recorded even if the copy was skipped or failed.
      bckFragment.scanList.add(destFile.getAbsolutePath());
    }
  }
}
