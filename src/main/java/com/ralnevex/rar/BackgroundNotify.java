/*
 * Keeps one notification that mirrors the activity while it is in the background. The constructor
 * creates the channel on API 26 and later, sets up a builder that is reused for every post, and
 * makes a tap open MainActivity as a launcher entry. add stamps the time and calls update, which
 * reads the title and either the current file name or the benchmark speed from the activity's
 * views. progress sets the bar and the percent text. Both update and progress post at most once
 * per second; an update skipped this way is owed and sent on the next progress call. complete
 * forces 100% and the completion text, and delete removes the notification.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

public class BackgroundNotify
{
  Activity activity;
  int opType;
  NotificationManager mNotificationManager;
  /**
   * A value of zero means nothing has been posted yet, so the first call is never throttled.
   */
  long lastUpdateTime, lastProgressTime;
  /**
   * Set when update was throttled, so that the next progress call refreshes the title and text
   * too.
   */
  boolean updateDelayed;
  NotificationCompat.Builder mBuilder;

  private final static int NOTIFY_RAR=0;
  private static final String CHANNEL_ID = "rar_channel_0";

  BackgroundNotify(Activity act, int ot)
  {
    activity = act;
    opType = ot;
    mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT>=26)
    {
      CharSequence name = StrF.st(R.string.btn_background);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
      mNotificationManager.createNotificationChannel(mChannel);
    }
    mBuilder = new NotificationCompat.Builder(act, CHANNEL_ID);
    mBuilder.setSmallIcon(R.drawable.ic_stat_notify_rar);
    mBuilder.setAutoCancel(true);
    mBuilder.setOnlyAlertOnce(true);
    mBuilder.setOngoing(false);

    // Creates an explicit intent for an Activity in your app
    Intent resultIntent = new Intent(act, MainActivity.class);
    resultIntent.setAction(Intent.ACTION_MAIN);
    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    PendingIntent resultPendingIntent=PendingIntent.getActivity(act, 0, resultIntent, 0);
    mBuilder.setContentIntent(resultPendingIntent);
  }


  void add()
  {
    mBuilder.setWhen(System.currentTimeMillis());
    update();
  }


  void complete()
  {
    progress(100);
    mBuilder.setTicker(StrF.st(R.string.operation_completed));
    // On API 24 and later the title carries the main text, so the completion message replaces it;
    // older versions use the content text.
    if (Build.VERSION.SDK_INT>=24)
       mBuilder.setContentTitle(StrF.st(R.string.operation_completed));
    else
       mBuilder.setContentText(StrF.st(R.string.operation_completed));

    mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
  }


  void delete()
  {
    mNotificationManager.cancel(NOTIFY_RAR);
  }


  // Update the progress notification with the current progress.
  public void progress(int percent)
  {
    long curTime=System.currentTimeMillis();
    // 100% bypasses the throttle so the final state is always shown. Example: after a post at 5000
    // ms, 40% at 5600 ms is skipped, but 100% at 5600 ms is posted.
    if (lastProgressTime!=0 && curTime-lastProgressTime<1000 && percent!=100)
      return; // Skip update to avoid spending too much time in Android framework.
    lastProgressTime=curTime;

    // Show the progress bar while running and remove it at 100%.
    if (percent<100)
      mBuilder.setProgress(100,percent,false);
    else
      mBuilder.setProgress(0, 0, false);

    String curText = percent<100 ? (percent + "%") : "";
    if (Build.VERSION.SDK_INT>=24)
      mBuilder.setContentText(curText);
    else
      mBuilder.setContentInfo(curText);

    // A pending update is sent through update, which clears updateDelayed before its own
    // progress(0) call, so the two methods cannot loop.
    if (updateDelayed)
      update();
    else
      mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
  }


  void update()
  {
    long curTime=System.currentTimeMillis();

    if (lastUpdateTime!=0 && curTime-lastUpdateTime<1000)
    {
      // Remembers that an update is owed instead of dropping it.
      updateDelayed=true;
      return; // Skip update to avoid spending too much time in Android framework.
    }
    lastUpdateTime=curTime;
    updateDelayed=false;

    String title=activity.getTitle().toString();

    String text;
    if (opType==7)
    {
      TextView tvCurSpeed=(TextView)activity.findViewById(R.id.bckcmd_curspeed);
      String curSpeed=tvCurSpeed!=null ? tvCurSpeed.getText().toString() : "";
      text=StrF.st(R.string.benchmark_curspeed)+"  "+curSpeed;
    }
    else
    {
      TextView tvCurDest=(TextView)activity.findViewById(R.id.bckcmd_filename);
      String curDest=tvCurDest!=null ? tvCurDest.getText().toString() : "";
      text=PathF.pointToName(curDest);
      // This progress call can post a notification with the old title and text, which are replaced
      // right after it.
      progress(0);
    }

    // API 24 and later show the activity title as subtext and the file name or speed as the title.
    if (Build.VERSION.SDK_INT>=24)
    {
      mBuilder.setSubText(title);
      mBuilder.setContentTitle(text);
    }
    else
    {
      mBuilder.setContentTitle(title);
      mBuilder.setContentText(text);
    }

    try
    {
      // A SecurityException from posting is ignored; the notification is then simply not shown.
      mNotificationManager.notify(NOTIFY_RAR,mBuilder.build());
    }
    catch (SecurityException e)
    {
    }
  }
}
