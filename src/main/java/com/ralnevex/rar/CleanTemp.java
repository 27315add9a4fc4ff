/*
 * Removes temporary files from the app's external files directory once they are older than
 * AGE_TO_DELETE seconds. Only files whose names start with OpenExternalFile.TEMP_PREFIX are
 * touched. Each file's age comes from the first run of digits in its name, read as a time in
 * milliseconds. setWorker queues a delayed one-time WorkManager job whose doWork runs the cleanup.
 * Other callers of deleteOld can pass Adjust to limit scans to one a minute.
 */
package com.ralnevex.rar;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class CleanTemp extends Worker
{
  /**
   * 1800 seconds is used both as the job's start delay and as the minimum file age.
   */
  private static int AGE_TO_DELETE = 1800; // 30 minutes, seconds.
  /**
   * Start time of the last scan, shared by all callers in the process.
   */
  private static long lastOldDelete;
  public long externalStartedTime;

  Context context;


  public CleanTemp(Context appContext, WorkerParameters params)
  {
    super(appContext, params);
    context=appContext;
  }


  public static void deleteOld(Context context, boolean Adjust)
  {
    long CurTime=System.currentTimeMillis();
    // With Adjust, a scan is skipped if the last one began less than 60000 ms ago. The time is
    // stored before scanning, even when the directory turns out to be missing.
    if (!Adjust || CurTime-lastOldDelete>=60000)
    {
      lastOldDelete=CurTime;
      File ExtPath = context.getExternalFilesDir(null);
      if (ExtPath==null)
        return;
      String TempPath=ExtPath.getAbsolutePath();
      File TempDirFile = new File(TempPath);
      File[] Items = TempDirFile.listFiles();
      if (Items==null)
        return;
      for (File item : Items)
      {
        String name=item.getName();
        if (name.startsWith(OpenExternalFile.TEMP_PREFIX))
        {
          int NumStart;
          // Finds the first run of digits, e.g. digits "12345" in the name give 12345. A name
          // without digits gives an empty string, which fails to parse and leaves the time at 0,
          // so that file counts as old.
          for (NumStart=0;NumStart<name.length() && !Character.isDigit(name.charAt(NumStart));NumStart++);
          int NumEnd;
          for (NumEnd=NumStart;NumEnd<name.length() && Character.isDigit(name.charAt(NumEnd));NumEnd++);
          long TimeFileCreated=0;
          try
          {
            TimeFileCreated=Long.valueOf(name.substring(NumStart,NumEnd));
          }
          catch (NumberFormatException e)
          {
          }
          // The age limit in milliseconds is 1800*1000 = 1800000.
          if (CurTime - TimeFileCreated >= AGE_TO_DELETE * 1000)
            CmdDelete.deleteItem(item,null,null);
        }
      }
    }
  }


  // Preparing work request to start automatic CleanTemp worker in background.
  public static void setWorker()
  {
    Context ctx=App.ctx();
    OneTimeWorkRequest.Builder builder=new OneTimeWorkRequest.Builder(CleanTemp.class);
    builder.setInitialDelay(AGE_TO_DELETE, TimeUnit.SECONDS);
    OneTimeWorkRequest request=builder.build();
    try
    {
      // KEEP leaves an already queued "CleanTemp" job in place, so repeated calls do not push the
      // cleanup further back.
      WorkManager.getInstance(ctx).enqueueUniqueWork("CleanTemp", ExistingWorkPolicy.KEEP, request);
    }
    catch (IllegalStateException e)
    {
      // Silently ignored.
    }
  }


  @Override public ListenableWorker.Result doWork()
  {
    // Runs without throttling and reports success whatever was deleted.
    deleteOld(context,false);
    return ListenableWorker.Result.success();
  }
}
