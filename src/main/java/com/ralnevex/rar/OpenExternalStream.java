/*
 * Copies a list of content URIs to local files in the background, shows the amount read, and lets
 * the user cancel. The work runs in a ReadThread owned by a retained, headless TaskFragment, so
 * the copy survives activity recreation, and the fragment reaches the currently attached activity
 * through hostActivity. When the thread finishes it calls doClose, which returns the resulting
 * paths, or RESULT_CANCELED with null names, together with the caller's send flag. If no activity
 * is attached at that moment, the result waits in delayedResult and delayedNames until onAttach.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class OpenExternalStream extends AppCompatActivity
{
  /**
   * Refers to the same fragment after recreation, found again by its tag in onCreate.
   */
  TaskFragment retainedFragment;


  public void btncancel_clicked(View v)
  {
    retainedFragment.cancel();
  }


  void doClose(String[] fileNames)
  {
    Intent result=new Intent();
    result.putExtra("openextnames", fileNames);
    // The send flag is echoed back so the caller knows whether to send or open the returned names.
    result.putExtra("openextsend", getIntent().getBooleanExtra("openextsend", false));
    setResult((fileNames==null) ? RESULT_CANCELED : RESULT_OK, result);
    finish();
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    // After the default back handling, cancel stops a running copy.
    retainedFragment.cancel();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 3);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_open_external_stream);

    // Touches outside the window don't finish it, so closing goes only through the cancel button
    // or back.
    setFinishOnTouchOutside(false);

    ArrayList<Uri> uriList=getIntent().getParcelableArrayListExtra("openexturilist");

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the retained fragment already exists and its thread keeps running; a new
    // fragment and thread are created only on first creation.
    retainedFragment = (TaskFragment) fm.findFragmentByTag("OpenExtStmFragment");

    if (retainedFragment == null)
    {
      retainedFragment = new TaskFragment();

      Bundle args = new Bundle();
      args.putParcelableArrayList("openexturilist", uriList);
      retainedFragment.setArguments(args);

      FragmentTransaction transaction = fm.beginTransaction();
      transaction.add(retainedFragment, "OpenExtStmFragment");
      transaction.commit();
    }
  }


  public static class TaskFragment extends Fragment
  {
    ArrayList<Uri> uriList;
    private ReadThread readThread;
    boolean delayedResult;
    String[] delayedNames;
    OpenExternalStream hostActivity;


    void cancel()
    {
      // If the thread is not running, the activity closes at once with no result; otherwise only
      // the flag is set, and the thread closes the activity when it stops.
      if (readThread==null || !readThread.isRunning())
        hostActivity.doClose(null);
      else
        if (readThread != null)
          readThread.cancel();
    }


    @Override
    public void onAttach(Context context)
    {
      super.onAttach(context);

      if (context instanceof Activity)
      {
        hostActivity = (OpenExternalStream) context;
        // Delivers a result that the thread stored while no activity was attached.
        if (delayedResult)
          hostActivity.doClose(delayedNames);
      }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // Retaining the instance keeps it and its thread across configuration changes, so this
      // onCreate and the thread start run once per copy.
      setRetainInstance(true);

      uriList=getArguments().getParcelableArrayList("openexturilist");

      readThread=new ReadThread();
      Thread t=new Thread(readThread);
      t.start();

      delayedResult=false;
      delayedNames=null;
    }


    @Override
    public void onDetach()
    {
      super.onDetach();
      // Cleared so the thread, which checks for null, does not use an activity that has gone.
      hostActivity = null;
    }


    class ReadThread implements Runnable
    {
      private volatile boolean cancelled=false;
      /**
       * True from construction, as the thread is started at once, so a cancel made before it runs
       * still reaches it.
       */
      private volatile boolean running=true;
      void cancel()
      {
        cancelled=true;
      }
      public boolean isCancelled()
      {
        return cancelled;
      }
      public boolean isRunning() {return(running);}

      public void progress(long totalRead)
      {
        // hostActivity is read here and again on the UI thread, because it can detach between the
        // two reads.
        Activity activityNow=hostActivity;
        if (activityNow!=null)
        {
          final long fTotalRead=totalRead;
          activityNow.runOnUiThread(new Runnable()
          {
            public void run()
            {
              AppCompatActivity activity=hostActivity;
              if (activity==null)
                return;
              TextView size=(TextView)activity.findViewById(R.id.openext_size);
              // The byte count is shown in KB; for example, 1,048,576 bytes is displayed as 1024
              // via spaceFormat.
              size.setText(StrF.spaceFormat(fTotalRead / 1024));
            }
          });
        }
      }


      @Override
      public void run()
      {
        running=true;
        final String fileNames[]=new String[uriList.size()];
        // The loop stops early on cancel, leaving the remaining names null.
        for (int i=0; i < uriList.size() && !isCancelled(); i++)
        {
          // hostActivity can be null here; uriToFilePath then skips its toasts.
          fileNames[i]= OpenExternalFile.uriToFilePath(hostActivity, uriList.get(i), this);
        }
        // Without an activity the result is stored for onAttach, with no names for a cancel.
        Activity activity=hostActivity;
        if (activity==null)
        {
          if (!isCancelled())
            delayedNames=fileNames;
          delayedResult=true;
        }
        else
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // This decision runs on the UI thread, where attach and detach also happen, so
              // hostActivity cannot change while it runs.
              if (isCancelled())
              {
                if (hostActivity!=null)
                  hostActivity.doClose(null);
                else
                {
                  delayedResult=true;
                  delayedNames=null;
                }
              }
              else
              {
                if (hostActivity!=null)
                  hostActivity.doClose(fileNames);
                else
                {
                  delayedResult=true;
                  delayedNames=fileNames;
                }
              }
            }
          });
        // running is cleared only after the result is posted, so until then a cancel just sets the
        // flag, which the posted runnable still checks.
        running=false;
      }
    }
  }
}
