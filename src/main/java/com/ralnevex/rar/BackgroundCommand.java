/*
 * Hosts a long-running archive operation that runs inside a BackgroundFragment, and shows its
 * progress, a message list and the final state. onCreate reads the operation type and command data
 * from the launching intent. On first creation it either requests elevation or attaches the
 * fragment through startProcessing. On recreation it reuses the fragment found by tag, together
 * with its stored messages. The active flag is true between onResume and onPause; while it is
 * false, result dialogs are deferred until resume and BackgroundNotify mirrors progress in a
 * notification.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class BackgroundCommand extends AppCompatActivity
{
  /**
   * Tag under which startProcessing adds the fragment, and under which onCreate looks it up again
   * after the activity is recreated.
   */
  private static final String FRAGMENT_TAG = "BckTask";
  /**
   * Set on the background button by setCloseState; btnbackground_clicked checks it to copy
   * messages instead of moving the task to the back.
   */
  private static final String DONE_TAG = "done";
  private BackgroundFragment retainedFragment;
  private BackgroundNotify notify;
  boolean active = false;

  private ArrayAdapter<String> listAdapter;

  /**
   * When a report arrives while the activity is not active, these flags record it so onResume can
   * show the dialog later.
   */
  boolean reportTestSuccessOnResume = false;
  boolean reportTimeOnResume = false;
  boolean showTime;
  int opType;
  /**
   * Counts cancel requests from the back key and the Cancel button together: the first one cancels
   * the operation and the second closes the activity.
   */
  private int cancelCount;


  /**
   * In the done state, joins every stored message with a newline and copies the result to the
   * clipboard; otherwise it hides the task and leaves the operation running.
   */
  public void btnbackground_clicked(View v)
  {
    Object tag=v.getTag();
    if ((tag instanceof String) && tag.equals(DONE_TAG))
    {
      Toast.makeText(this,R.string.copied_to_clipboard,Toast.LENGTH_SHORT).show();

      StringBuilder messages=new StringBuilder();
      for (String message:retainedFragment.msgList)
        messages.append(message+"\n");

      SystemF.copyToClipboard(messages.toString());
      return;
    }
    moveTaskToBack(true);
  }


  /**
   * An entry counts as similar when its type equals the type two positions back, and the entry
   * between has the same type or the system error type, which is treated as a follow-up line. In a
   * run, the first similar entry is replaced by a "skipped" line and later ones are removed. Types
   * -1 and UIERROR_SYSERRMSG never start a run. The last entry is never examined. Example with
   * types A,A,A,A: index 2 becomes the marker but keeps type A, so index 3 still matches and is
   * removed.
   */
  private void removeSimilarMessages(ArrayList<String> msgList,ArrayList<Integer> msgTypes)
  {
    boolean tooManyWasAlreadyReported=false;
    int tooManyMsgType=Messages.UIERROR_SYSERRMSG.ordinal();
    for (int i=2;i<msgList.size()-1;i++)
    {
      int curMsgType=msgTypes.get(i);
      int prevMsgType1=msgTypes.get(i-1);
      int prevMsgType2=msgTypes.get(i-2);
      if (curMsgType!=-1 && curMsgType!=tooManyMsgType &&
          prevMsgType2==curMsgType && (prevMsgType1==curMsgType || prevMsgType1==tooManyMsgType))
      {
        if (tooManyWasAlreadyReported)
        {
          msgList.remove(i); // Already reported as skipped, drop further similar messages.
          msgTypes.remove(i);
          // Steps back so that the entry shifted into position i is checked next.
          i--;
        }
        else
        {
          // We replace the third similar message by "similar messages skipped".
          msgList.set(i,"... "+StrF.st(R.string.similar_messages_skipped));
          tooManyWasAlreadyReported=true;
        }
        if (i+1<msgList.size() && msgTypes.get(i+1)==tooManyMsgType)
        {
          // Remove the following system error message belonging to the skipped one.
          msgList.remove(i+1);
          msgTypes.remove(i+1);
        }
      }
      else
        tooManyWasAlreadyReported=false;
    }
  }


  /**
   * Counts errors, compacts the list once it reaches 33 entries and caps it at 100. When msg is
   * null, only the view and the error total are refreshed.
   */
  void addMessage(int msgType,ArrayList<String> msgList,ArrayList<Integer> msgTypes,String msg,boolean isError)
  {
    try
    {
      if (isError)
        retainedFragment.errCount++;

      // Collapse runs of similar messages once the list gets long.
      if (msgList.size() >= 33)
        removeSimilarMessages(msgList,msgTypes);

      // At the limit add a single "too many messages" line and ignore the rest.
      if (msgList.size() >= 100)
      {
        // At exactly 100 entries the "too many" line is added, which makes 101, so every later
        // message is dropped here. Errors are still counted above.
        if (msgList.size() > 100)
          return;
        msg=StrF.st(R.string.too_many_messages);
      }

      if (msg != null)
      {
        msgList.add(msg);
        msgTypes.add(msgType);
      }

      // The adapter is rebuilt from msgList, which belongs to the fragment and outlives this
      // activity instance.
      listAdapter.clear();
      listAdapter.addAll(msgList);
      listAdapter.notifyDataSetChanged();

      TextView tvTotalErr = (TextView) findViewById(R.id.bckcmd_errcount);
      tvTotalErr.setText(String.format(StrF.st(R.string.total_errors),retainedFragment.errCount));
    }
    catch (OutOfMemoryError e)
    {
      // On running out of memory, every stored message is dropped to free space.
      msgList.clear();
      msgTypes.clear();
      System.gc();
    }
  }


  @SuppressWarnings("deprecation")
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,2);  // Must be before super.onCreate to work.
    super.onCreate(savedInstanceState);

    Intent intent=getIntent();
    // A missing extra gives type 0. Type 7 is the benchmark, which uses its own layout and keeps
    // the screen on.
    opType=intent.getIntExtra("cmdoptype",0);

    notify=new BackgroundNotify(this,opType);

    if (opType==7)
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.activity_background_benchmark);
      setTitle(StrF.st(R.string.benchmark_title));
      setThreadsSpinner();
    }
    else
      setContentView(R.layout.activity_background_command);
    setFinishOnTouchOutside(false);

    if (savedInstanceState!=null)
    {
      // Restore window title changed by user.
      setTitle(savedInstanceState.getString("Title"));
    }

    // Finding the fragment means this is a recreation of an operation that has already started.
    retainedFragment=(BackgroundFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

    // create the fragment and data the first time
    if (retainedFragment==null)
    {
      // add the fragment
      cancelCount=0;
      // Resets the progress bar and the percent text to 0.
      onProgressUpdate(0);

      retainedFragment=new BackgroundFragment();

      // The cmddata extra is dereferenced immediately, so it must be present on first creation.
      RarJni.LibCmdData cmdData=intent.getParcelableExtra("cmddata");
      showTime=cmdData.showTime;

      if (opType==5)
      {
        setTitle(R.string.reading_archive);
        androidx.appcompat.app.ActionBar ab=getSupportActionBar();
        if (ab != null)
          ab.setSubtitle(PathF.pointToName(cmdData.arcName));
        TextView tv=(TextView)findViewById(R.id.bckcmd_subtitle);
        tv.setText(R.string.files_read);
      }
      if (opType==8)
          setTitle(R.string.copy_title);
      if (opType==9)
        setTitle(R.string.rename_title);
      if (opType==10)
        setTitle(R.string.read_arc_comment);
      if (opType==11)
        setTitle(R.string.add_arc_comment);

      // The path checked depends on the type: the archive for 1, 9 and 11, the destination for 2,
      // 6 and 8, and for 4 the file names when no archive name is given. A non-null result starts
      // elevation with request code 36 instead of starting processing here.
      String requireElevation=null;
      if (opType==1 || opType==9 || opType==11)
        requireElevation=ExFile.requireElevation(cmdData.arcName);
      if (opType==2 || opType==8 || opType==6)
        requireElevation=ExFile.requireElevation(cmdData.destPath);
      if (opType==4)
      {
        if (cmdData.arcName.isEmpty())
          requireElevation=ExFile.requireElevation(cmdData.fileNames);
        else
          requireElevation=ExFile.requireElevation(cmdData.arcName);
      }
      if (requireElevation!=null)
        ExFile.elevate(requireElevation,this,36);
      else
        startProcessing();
    }
    else
    {
      // Operation already finished in background, show completion state.
      if (retainedFragment.isDone())
        setCloseState(); // Must go after 'if (opType==7)' lines.
    }
    // Keep the message list scrolled to the bottom.
    ListView msgListView=(ListView)findViewById(R.id.bckcmd_msglist);
    msgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

    listAdapter=new ArrayAdapter<String>(this,R.layout.listview_errmsg);
    // Fills the list with messages the fragment gathered before any recreation.
    listAdapter.addAll(retainedFragment.msgList);
    msgListView.setAdapter(listAdapter);
  }


  /**
   * Switches the UI to finished: 100% progress (except type 5, whose subtitle counts files read),
   * Close in place of Cancel, and the background button either disabled or turned into "copy
   * errors" when errors exist.
   */
  private void setCloseState()
  {
    if (opType!=5)
      onProgressUpdate(100);

    TextView tvSubtitle=(TextView)findViewById(R.id.bckcmd_subtitle);
    tvSubtitle.setText(MixF.fromHtml("<b>"+StrF.st(R.string.operation_completed)+"</b>"));
    Button btnCancel=(Button)findViewById(R.id.btncancel);
    btnCancel.setText(R.string.btn_close);
    Button btnBackground=(Button)findViewById(R.id.btnbackground);
    if (retainedFragment.errCount == 0)
      btnBackground.setEnabled(false);
    else
    {
      btnBackground.setText(R.string.copy_errors);
      btnBackground.setTag(DONE_TAG); // Mark we are in 'done and show errors' state.
    }
  }


  /**
   * Passes the type and the command data to the fragment as arguments and adds it without a view
   * under FRAGMENT_TAG. retainedFragment must already be created.
   */
  public void startProcessing()
  {
    Intent intent=getIntent();

    // Add the fragment on initial activity setup
    Bundle dataBundle=new Bundle();
    dataBundle.putInt("cmdoptype",opType);
    dataBundle.putParcelable("cmddata",intent.getParcelableExtra("cmddata"));
    retainedFragment.setArguments(dataBundle);
    FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
    transaction.add(retainedFragment,FRAGMENT_TAG);
    transaction.commit();
  }


  /**
   * The first back press only cancels the operation; any later one falls through to the default
   * handling.
   */
  @Override public void onBackPressed()
  {
    cancelCount++;
    if (cancelCount == 1)
      cancelling();
    else
      super.onBackPressed();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Save current window title, it is needed to restore custom title in case of orientation change.
    outState.putString("Title", (String)getTitle());
  }


  protected void onPause()
  {
    super.onPause();
    active = false;
    // A notification is posted only if the operation is still running when the activity leaves the
    // foreground.
    if (retainedFragment.isRunning())
      notify.add();
  }


  protected void onResume()
  {
    super.onResume();
    // Removes the notification once the user is back, then shows any reports that were deferred.
    notify.delete();
    active = true;
    if (reportTestSuccessOnResume)
    {
      reportTestSuccess(true);
      reportTestSuccessOnResume = false;
    }
    if (reportTimeOnResume)
    {
      reportTime(true);
      reportTimeOnResume = false;
    }
  }


  protected void onDestroy()
  {
    // Release native resources held by the fragment.
    if (retainedFragment!=null)
      retainedFragment.api.clean();
    super.onDestroy();
  }


  /**
   * Turns off the final time dialog and asks the fragment to cancel. If the operation is not done,
   * after one second it checks whether it is still running and, if so, tells the user to press
   * Cancel (Close for the benchmark) twice.
   */
  private void cancelling()
  {
    showTime=false;
    // Hint about pressing cancel twice only if the operation is still running.
    if (!retainedFragment.isDone())
    {
      Handler handler = new Handler();
      // Short delay, so a normal cancel completes before the hint is shown.
      handler.postDelayed(new Runnable()
      {
        public void run()
        {
        if (retainedFragment.isRunning())
        {
          TextView tvSubtitle=(TextView)findViewById(R.id.bckcmd_subtitle);
          int btnName=(opType==7) ? R.string.btn_close : R.string.btn_cancel;
          String msg=String.format(StrF.st(R.string.cancel_twice),StrF.st(btnName));
          tvSubtitle.setTypeface(null,Typeface.BOLD);
          tvSubtitle.setText(msg);
        }
        }
      },1000);
    }
    retainedFragment.cancel();
  }


  /**
   * Shares cancelCount with onBackPressed. Example: a back press makes the count 1, then a Cancel
   * click makes it 2 and finishes the activity.
   */
  public void btncancel_clicked(View v)
  {
    cancelling();
    ++cancelCount;
    if (cancelCount > 1)
      finish();
  }


  @Override public void onActivityResult(int requestCode,int resultCode,Intent intent)
  {
    super.onActivityResult(requestCode,resultCode,intent);

    // Request code 42 is used for the dialogs from reportTestSuccess and reportTime, so closing
    // them finishes the activity with rarx set to 0. Code 48 releases a wait in the native API,
    // and the other codes, such as the elevation code 36, go to ExFile.
    if (requestCode==42 || requestCode==43)
    {
      Intent resultIntent=new Intent();
      resultIntent.putExtra("rarx",0);
      setResult(RESULT_OK,resultIntent);
      finish(); // Result message box was closed, so we finish now.
    }
    else if (requestCode==48)
      retainedFragment.api.quitWaitMessage();
    else
      ExFile.onActivityResult(this,requestCode,resultCode,intent);
  }


  public void reportTestSuccess(boolean afterResume)
  {
    // Time is measured only on the first call; a replay from onResume reuses mTimeSpent, so time
    // spent in the background is not added.
    if (!afterResume)
    {
      long estimatedTime=System.currentTimeMillis()-retainedFragment.startTime;
      retainedFragment.mTimeSpent=estimatedTime;
    }

    if (!active)
    {
      reportTestSuccessOnResume=true;
      return;
    }

    // Integer division shows whole seconds: 12345 ms becomes 12.
    String totalTimeSpent=String.format(StrF.st(R.string.total_time_spent),retainedFragment.mTimeSpent/1000);
    String message=StrF.st(R.string.test_success)+"\n\n"+totalTimeSpent;
    MessageBox.show(this,0,StrF.st(R.string.test_finished),message,42);
  }


  // Returns true if reported the time or supposed to report after activity restarts.
  boolean reportTime(boolean afterResume)
  {
    // When showTime is false, which cancelling forces, no dialog is shown and the method returns
    // false.
    if (showTime)
    {
      if (!afterResume)
      {
        long estimatedTime=System.currentTimeMillis()-retainedFragment.startTime;
        retainedFragment.mTimeSpent=estimatedTime;
      }

      if (!active)
      {
        reportTimeOnResume=true;
        return true;
      }

      String messageBoxTitle=StrF.st(R.string.total_time);
      String messageBoxText=String.format(StrF.st(R.string.total_time_spent),retainedFragment.mTimeSpent/1000);
      MessageBox.show(this,0,messageBoxTitle,messageBoxText,42);
    }
    return showTime;
  }


  public void requestClose (BackgroundFragment fragment)
  {
    // Stay open to show messages, unless op types 1 or 9 finished without errors.
    if (!fragment.msgList.isEmpty() && (opType != 1 && opType != 9 || fragment.errCount!=0))
    {
      setCloseState();
      return;
    }
    // The activity closes when the time dialog's result comes back as request 42, or at once if no
    // dialog is due. Example: type 1 with messages and zero errors skips the close state and
    // arrives here.
    if (!reportTime(false))
      finish();
  }


  private void setThreadsSpinner()
  {
    Spinner threadsSpinner=(Spinner)findViewById(R.id.bckcmd_threads);
    ArrayList<String> numbers=new ArrayList<>();
    int cpuNumber=SystemF.getCpuNumber();
    // Offers one entry per CPU, each with a leading tab, and preselects the highest count.
    for (int i=1;i<=cpuNumber;i++)
      numbers.add("\t"+i);
    ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,numbers);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    threadsSpinner.setAdapter(adapter);
    threadsSpinner.setSelection(cpuNumber-1);
    threadsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent,View view,int pos,long id) {
        if (retainedFragment.isRunning())
        {
          String item=(String)parent.getItemAtPosition(pos);
          // Leading blanks are stripped before parsing; text that does not parse keeps the current
          // thread count.
          item=item.replaceAll("^[ \t]+","");
          int newThreads=retainedFragment.cmdData.threads;
          try
          {
            newThreads=Integer.valueOf(item);
          }
          catch (NumberFormatException e){ }
          // Choosing the same count changes nothing; otherwise the new count is stored and the
          // speed fields are reset.
          if (newThreads==retainedFragment.cmdData.threads)
            return;
          retainedFragment.cmdData.threads=newThreads;

          TextView tvResSpeed=(TextView)findViewById(R.id.bckcmd_resspeed);
          tvResSpeed.setTypeface(null,Typeface.NORMAL);
          tvResSpeed.setText(R.string.please_wait);
          TextView tvCurSpeed=(TextView)findViewById(R.id.bckcmd_curspeed);
          tvCurSpeed.setText(R.string.please_wait);

          // Restart the benchmark with the new thread number.
          retainedFragment.benchRestart=true;
          // benchRestart is set and the fragment's cancel counter is cleared before cancel() is
          // called.
          retainedFragment.cancelCount=0;
          retainedFragment.cancel();
        }
      }
      public void onNothingSelected(AdapterView<?> arg0) { }
    });
  }


  public void btnhelp_clicked(View v)
  {
    if (opType==7)
    {
      Intent helpIntent=new Intent(this,Help.class);
      helpIntent.putExtra("helptopic","benchmark.html");
      startActivity(helpIntent);
    }
  }


  public void notifyUpdate()
  {
    // Notification updates happen only while the activity is out of the foreground and the
    // notifier exists; the same holds for the next two methods.
    if (!active && notify!=null)
      notify.update();
  }


  public void notifyProgress(int percent)
  {
    if (!active && notify!=null)
      notify.progress(percent);
  }


  public void notifyComplete()
  {
    if (!active && notify!=null)
      notify.complete();
  }


  // Update the progress bar and percent text.
  public void onProgressUpdate(int percent)
  {
    // The benchmark returns before touching any progress view.
    if (opType==7) // Benchmark
      return;

    ProgressBar xProgress=(ProgressBar)findViewById(R.id.bckcmd_progress);
    // Scales the percent to the bar's maximum: a maximum of 1000 at 45% gives 450.
    xProgress.setProgress(xProgress.getMax()*percent/100);
    TextView xPercent=(TextView)findViewById(R.id.bckcmd_percent);
    xPercent.setText(percent + "%");
  }
}
