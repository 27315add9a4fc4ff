/*
 * Runs one archive operation (add, extract or test, delete, list, repair, benchmark, copy, rename,
 * read or add comment) on a plain background thread, chosen by the "cmdoptype" argument and driven
 * by the parcelable command data. onCreate reads the arguments and calls startTask, which starts a
 * BackgroundAsyncThread; its run method dispatches to a task method that calls into RarJni while
 * BackgroundAPI collects progress and messages. When the work ends, completion runs on the host
 * activity's UI thread, or waits in delayedCompletion until onAttach supplies a host. The host
 * then gets a result intent and is asked to close. A static activeTask flag makes startTask refuse
 * a new thread while another run is in progress.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class BackgroundFragment extends Fragment {

  /**
   * Shares progress counters (group sizes, archive counts, first extracted name) that the task
   * methods update and onPostExecute reads.
   */
  BackgroundAPI api=new BackgroundAPI(this);
  CharToWide cw=new CharToWide();
  /**
   * cancelCount lets the first cancel request stop the work and a later one close the host.
   */
  int cancelCount=0,errCount;
  /**
   * Set when the thread finishes while no host is attached, so onAttach can replay the completion.
   */
  private boolean delayedCompletion;
  float mTimeSpent;
  private int opType,retCode;
  private String mCommentText;
  /**
   * Static, so it is shared by every instance of this fragment, not just this one.
   */
  private static boolean activeTask;
  /**
   * When set and the benchmark is cancelled, onCancelled starts the benchmark again instead of
   * closing the host.
   */
  boolean benchRestart;

  public RarJni.LibCmdData cmdData;
  /**
   * Null between onDetach and the next onAttach, so code running off the UI thread checks it
   * before each use.
   */
  BackgroundCommand hostActivity;
  private InfoArchive.ArcInfo arcInfo=new InfoArchive.ArcInfo();
  ArrayList<String> msgList=new ArrayList<>();
  ArrayList<Integer> msgCodes=new ArrayList<>();
  /**
   * Paths collected for the media scanner; for copy (operation 8) its first entry is returned to
   * the host as "fname".
   */
  ArrayList<String> scanList=new ArrayList<>();

  private void closeHost(){
    if (hostActivity!=null)
      hostActivity.requestClose(this);
  }

  BackgroundAsyncThread bckThread;
  long startTime;

  /**
   * startTime is later compared in onPostExecute to decide whether to sound the completion alarm.
   */
  private void startTask(){
    if (activeTask){
      Toast.makeText(App.ctx(),R.string.another_task_active,Toast.LENGTH_LONG).show();
      closeHost();
      return;
    }
    startTime=System.currentTimeMillis();
    bckThread=new BackgroundAsyncThread();
    new Thread(bckThread).start();
  }

  /**
   * The first call while work is still running posts "C" to the API and flags the thread; any
   * later call, or a call after the work is done, finishes the host activity.
   */
  public void cancel(){
    if (cancelCount<=0 && !isDone()) {
      api.postResult("C");
      if (bckThread!=null)
        bckThread.cancel();
      cancelCount++;
    }
    else {
      if (cancelCount>0 && bckThread!=null)
        bckThread.cancel();
      hostActivity.finish();
    }
  }

  /**
   * Its flags are volatile because the worker thread writes them and the UI thread reads them
   * through the fragment's isCancelled, isDone and isRunning.
   */
  class BackgroundAsyncThread implements Runnable {
    private volatile boolean cancelled=false;
    private volatile boolean running=false,done=false;

    void cancel(){
      cancelled=true;
    }

    public boolean isCancelled(){
      return cancelled;
    }

    public boolean isDone() {
      return done;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * Sums file lengths recursively; an unreadable folder (null listing) adds 0, and once
     * cancelled each further folder visited adds 0. Example: a folder with a 100-byte file and a
     * subfolder holding a 50-byte file gives 150.
     */
    private long dirSize(File dir) {
      if (isCancelled())
        return 0;
      long result = 0;
      File[] fileList = dir.listFiles();
      if (fileList==null)
        return 0;
      for (File aFileList : fileList) {
        if (aFileList.isFile())
          result += aFileList.length();
        else
          result += dirSize(aFileList);
      }
      return result;
    }

    /**
     * Called at the end of run on the worker thread, or from onAttach on the main thread; either
     * way the chosen handler runs on the UI thread.
     */
    private void onThreadCompletion(){
      if (hostActivity==null)
        delayedCompletion=true;
      else {
        delayedCompletion=false;
        hostActivity.runOnUiThread(new Runnable() {
          public void run() {
            if (isCancelled())
              onCancelled();
            else
              onPostExecute();
          }
        });
      }
    }

    /**
     * With separateArc, a first pass measures every input so group progress has its total before
     * any archive is made; then each input is packed alone into an archive placed next to
     * cmdData.arcName, named after the input plus .rar for format 0 or .zip otherwise.
     * cmdData.fileNames and arcName are overwritten, so afterwards they describe the last archive
     * made.
     */
    private void taskAdd(){
      RarJni rarJni=new RarJni();
      cmdData.command="A";
      cmdData.freeMem=SystemF.getFreeMem();
      if (cmdData.separateArc){
        String fileNames[]=cmdData.fileNames;
        long fileSizes[]=new long[fileNames.length];
        int ctr=0;
        for (String fileName : fileNames) {
          File f=new File(fileName);
          final long folderSize=f.isDirectory() ? dirSize(f):f.length();
          api.groupTotalArcSize+=folderSize;
          fileSizes[ctr]=folderSize;
          ctr++;
        }
        api.totalArcNumber=fileNames.length;
        String arcPath=PathF.addEndSlash(PathF.removeNameFromPath(cmdData.arcName));
        int arcIdx=0;
        for (String name : fileNames) {
          if (isCancelled())
            return;
          cmdData.fileNames=new String[1];
          cmdData.fileNames[0]=name;
          cmdData.arcName=arcPath+PathF.pointToName(name)+(cmdData.arcFormat==0?".rar":".zip");
          api.curArcName=cmdData.arcName;
          rarJni.libAdd(cmdData);
          // Advances the group counter by the size measured for this input in the first pass.
          api.groupProcessedArcSize+=fileSizes[arcIdx++];
        }
      }
      else
        rarJni.libAdd(cmdData);
    }

    private void taskAddComment(){
      RarJni rarJni=new RarJni();
      cmdData.command="C";
      rarJni.libAddComment(cmdData);
    }

    private void taskBenchmark(){
      RarJni rarJni=new RarJni();
      rarJni.libBenchmark(cmdData);
    }

    /**
     * An empty arcName means the listed paths are plain files or folders deleted on disk;
     * otherwise the names are removed from inside the archive by the native library.
     */
    private void taskDelete(){
      if (cmdData.arcName.isEmpty()){
        String fileNames[]=cmdData.fileNames;
        for (String fileName : fileNames) {
          if (isCancelled())
            break;
          ExFile ff = new ExFile(fileName);
          CmdDelete.deleteItem(ff, this, api);
          scanList.add(fileName);
          // The scan list is flushed once it passes 1000 entries, so at most 1001 paths are held
          // at a time; the remainder is flushed after the loop.
          if (scanList.size()>1000){
            ScanMedia.scanMedia(scanList.toArray(new String[scanList.size()]));
            scanList=new ArrayList<>();
          }
        }
        ScanMedia.scanMedia(scanList.toArray(new String[scanList.size()]));
        scanList=new ArrayList<>();
      }
      else {
        RarJni rarJni=new RarJni();
        cmdData.command="D";
        cmdData.freeMem=SystemF.getFreeMem();
        rarJni.libDelete(cmdData);
      }
    }

    /**
     * An empty arcName means fileNames lists archives, each extracted or tested whole with the
     * mask "*"; the group size total is only gathered when there is more than one archive. The
     * original destPath is restored on both return paths.
     */
    private void taskExtract(boolean test){
      RarJni rarJni=new RarJni();
      cmdData.command=test ? "T":"X";
      String arcPath,arcPathes[];
      final String destPathPrev=cmdData.destPath;
      if (cmdData.arcName.isEmpty()){
        arcPathes=cmdData.fileNames;
        cmdData.fileNames=new String[1];
        cmdData.fileNames[0]="*";
        if (arcPathes.length>1) {
          for (String arcPathe : arcPathes) {
            File f = new File(arcPathe);
            api.groupTotalArcSize += f.length();
          }
        }
      }
      else
        arcPathes=new String[] {cmdData.arcName};
      api.totalArcNumber=arcPathes.length;
      for (String arcPathe : arcPathes) {
        arcPath=arcPathe;
        if (isCancelled()) {
          cmdData.destPath=destPathPrev;
          return;
        }
        api.startArchiveTitle(cmdData.command.charAt(0),arcPath);
        api.curArcName=arcPath;
        cmdData.arcName=arcPath;
        if (cmdData.arcToSubfolders && arcPathes.length>1) {
          // Each archive goes to its own subfolder of the original destination
          cmdData.destPath=PathF.addEndSlash(destPathPrev)+PathF.pointToName(arcPath);
          // A second extension is removed when the rest ends in .tar, and the regex drops a
          // trailing .part with digits, so backup.part1 becomes backup and the volumes of one set
          // share a folder.
          cmdData.destPath=PathF.setExt(cmdData.destPath,null);
          if (cmdData.destPath.endsWith(".tar"))
            cmdData.destPath=PathF.setExt(cmdData.destPath,null);
          cmdData.destPath=cmdData.destPath.replaceFirst("\\.part\\d*$","");
          cmdData.destPath=PathF.addEndSlash(cmdData.destPath);
        }
        cmdData.freeMem = SystemF.getFreeMem();
        rarJni.libExtract(cmdData);
        // Per-archive group progress is only reported when several archives are processed.
        if (arcPathes.length>1){
          File f=new File(arcPathe);
          api.groupProcessedArcSize+=f.length();
          api.totalProgress(69,0L,0L);
        }
      }
      cmdData.destPath=destPathPrev;
    }

    private void taskGetComment(){
      RarJni rarJni=new RarJni();
      mCommentText=rarJni.libGetComment(cmdData);
    }

    /**
     * A handle from 0 to LIBARCOPEN_MAXERROR is an open error code: retCode becomes 2, or for a
     * bad archive 5 when the name looks like an archive (with a message added) and 6 otherwise. On
     * success items are read until the library returns anything but success; cancel gives 4 and
     * running out of memory gives 1.
     */
    private void taskList(){
      RarJni rarJni=new RarJni();
      retCode=0;
      long arcHandle=rarJni.libArcOpen(cmdData);
      if (arcHandle>=0L && arcHandle<=RarJni.LIBARCOPEN_MAXERROR){
        retCode=2;
        if (arcHandle==RarJni.LIBARCOPEN_BADARC) {
          retCode = PathF.isArcName(cmdData.arcName) ? 5:6;
          if (retCode==5)
            api.addMessage(-1,String.format(StrF.st(R.string.error_bad_archive),cmdData.arcName),true);
        }
        return;
      }
      ArrayList<ListItem> result;
      result=new ArrayList<>();
      boolean unpSizeUnknown=false,packSizeUnknown=false;
      int getItemResult;
      int curCtr=0;
      long lastMsg=0;
      try {
        // Starts at CANCEL, so a cancel before the first item still leaves retCode 4 after the
        // loop.
        RarJni.FMTGETITEM_CODE getItemCode=RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL;
        while (true) {
          if (isCancelled()) {
            result.clear();
            retCode=4;
            break;
          }
          ListItem item=new ListItem();
          // The library returns the ordinal of an FMTGETITEM_CODE value; both the raw int and the
          // enum are kept.
          getItemCode=RarJni.FMTGETITEM_CODE.values()[getItemResult=rarJni.libArcGetItem(cmdData,arcHandle,item)];
          if (getItemResult!=RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS.ordinal())
            break;
          item.name=item.name.replace('\\','/');
          if (item.dir) {
            arcInfo.dirCount++;
          }
          else {
            arcInfo.fileCount++;
            // The all-0x7fff value marks an unknown size; such items are left out of the sum and
            // the total is replaced after the loop.
            if (item.size==0x7fffffff7fffffffL)
              unpSizeUnknown=true;
            else
              arcInfo.unpSize+=item.size;
            if (item.packedSize==0x7fffffff7fffffffL)
              packSizeUnknown=true;
            else
              arcInfo.packSize+=item.packedSize;
          }
          if (item.encrypted)
            arcInfo.encrypted=true;
          if (item.dictSize>arcInfo.dictSize)
            arcInfo.dictSize=item.dictSize;

          result.add(item);

          // The UI counter is refreshed at most once every 200 ms; finalCurCtr is a copy for the
          // inner class, shown 1-based.
          if (System.currentTimeMillis()-lastMsg>200 && hostActivity !=null) {
            lastMsg=System.currentTimeMillis();
            final int finalCurCtr=curCtr;
            hostActivity.runOnUiThread(new Runnable() {
              public void run() {
                if (hostActivity!=null)
                  ((TextView)hostActivity.findViewById(R.id.bckcmd_filename)).setText(Integer.toString(finalCurCtr+1));
              }
            });
          }
          curCtr++;
        }
        if (getItemCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL) {
          retCode=4;
        }
        if (getItemCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN)
          api.addMessage(-1,String.format(StrF.st(R.string.error_arc_broken),cmdData.arcName),true);
        if (getItemCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_READERROR)
          api.addMessage(-1,String.format(StrF.st(R.string.error_file_read),cmdData.arcName),true);
        if (getItemCode==RarJni.FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF)
          api.addMessage(-1,StrF.st(R.string.error_unexp_eof),true);
      } catch(OutOfMemoryError e) {
        result.clear();
        System.gc();
        retCode=1;//not enough memory to list the archive
      }
      if (unpSizeUnknown)
        arcInfo.unpSize=0x7fffffff7fffffffL;
      // An unknown packed size falls back to the size of the archive file on disk.
      if (packSizeUnknown)
        arcInfo.packSize=new File(cmdData.arcName).length();
      RarJni.FmtArcInfo fmtArcinfo=new RarJni.FmtArcInfo();
      rarJni.libArcClose(cmdData,arcHandle,fmtArcinfo);
      arcInfo.volume=fmtArcinfo.volume;
      arcInfo.arcFormat=cmdData.arcFormat;
      arcInfo.rar4=cmdData.rar4;
      arcInfo.format=fmtArcinfo.arcType;
      arcInfo.algoName=fmtArcinfo.algoName;
      arcInfo.solid=fmtArcinfo.solid;
      arcInfo.volumeNumber=fmtArcinfo.volumeNumber;
      arcInfo.sfxSize=fmtArcinfo.sfxSize;
      arcInfo.recoverySize=fmtArcinfo.recoverySize;
      arcInfo.encHeaders=fmtArcinfo.encHeaders;
      arcInfo.comment=fmtArcinfo.comment;
      arcInfo.hostOS=fmtArcinfo.hostOS;
      arcInfo.unpVer=fmtArcinfo.unpVer;
      // The item list is handed over through the application object rather than the result intent.
      App.ctx().arcListResult=result;
    }

    private void taskRename(){
      RarJni rarJni=new RarJni();
      cmdData.command="RN";
      rarJni.libRename(cmdData);
    }

    /**
     * Each path in fileNames is repaired as its own archive, stopping early on cancel.
     */
    private void taskRepair(){
      RarJni rarJni=new RarJni();
      cmdData.command="R";
      cmdData.freeMem=SystemF.getFreeMem();
      final String arcPathes[]=cmdData.fileNames;
      cmdData.fileNames=new String[1];
      cmdData.fileNames[0]="*";
      for (String arcPath : arcPathes) {
        if (isCancelled())
          break;
        cmdData.arcName=arcPath;
        rarJni.libRepair(cmdData);
      }
    }

    public void totalProgress(final int percent){
      onProgressUpdate(percent);
    }

    /**
     * done is set only after completion is posted, so a cancel arriving in between still takes the
     * first-request branch of cancel.
     */
    @Override
    public void run(){
      activeTask=true;
      running=true;
      if (opType!=7)
        api.wakeLockAcquire();
      // An unmatched opType does no work and completes with the retCode set in onCreate.
      switch (opType){
        case 1:
          taskAdd();
          break;
        case 2:
        case 3:
          taskExtract(opType==3);
          break;
        case 4:
          taskDelete();
          break;
        case 5:
          taskList();
          break;
        case 6:
          taskRepair();
          break;
        case 7:
          taskBenchmark();
          break;
        case 8:
          new TaskCopy(BackgroundFragment.this, cmdData, api).process();
          break;
        case 9:
          taskRename();
          break;
        case 10:
          taskGetComment();
          break;
        case 11:
          taskAddComment();
          break;
      }
      // Released before completion is posted, so the lock is freed even if no host ever
      // reattaches, and cleared before it, so a benchmark restarted there is not refused.
      api.wakeLockRelease();
      activeTask=false;
      onThreadCompletion();
      running=false;
      done=true;
    }

    /**
     * For a cancelled benchmark with benchRestart set, a new run starts and the host stays open;
     * otherwise the host gets RESULT_CANCELED, plus destpath when that folder exists.
     */
    protected void onCancelled(){
      if (opType==7 && benchRestart) {
        benchRestart=false;
        startTask();
        return;
      }
      ScanMedia.scanMedia(scanList.toArray(new String[scanList.size()]));
      Intent intent=new Intent();
      if (cmdData.destPath!=null && new File(cmdData.destPath).exists()) {
        intent.putExtra("destpath", cmdData.destPath);
        intent.putExtra("dispextr", cmdData.displayExtracted);
      }
      if (opType==8 && scanList.size()>0)
        intent.putExtra("fname",scanList.get(0));
      if (hostActivity !=null)
        hostActivity.setResult(Activity.RESULT_CANCELED,intent);
      closeHost();
    }

    /**
     * Sounds the alarm when the run took over 10 seconds. A test (operation 3) that processed at
     * least one archive with no messages or errors reports success to the host instead of
     * returning a result intent.
     */
    protected void onPostExecute(){
      if (System.currentTimeMillis()-startTime>10*1000)
        SystemF.alarm();
      ScanMedia.scanMedia(scanList.toArray(new String[scanList.size()]));
      hostActivity.notifyComplete();

      if (opType==3 && msgList.isEmpty() && errCount==0 && api.totalArcProcessed>0) {
        onProgressUpdate(100);
        hostActivity.reportTestSuccess(false);
        return;
      }

      Intent intent=new Intent();
      if (cmdData.arcName!=null && new ExFile(cmdData.arcName).exists())
        intent.putExtra("arcname",cmdData.arcName);
      if (cmdData.destPath!=null && new ExFile(cmdData.destPath).exists()) {
        intent.putExtra("destpath", cmdData.destPath);
        intent.putExtra("dispextr", cmdData.displayExtracted);
        if (api.firstExtracted!=null)
          intent.putExtra("gotoname", api.firstExtracted);
      }
      if (opType==8 && scanList.size()>0)
        intent.putExtra("fname",scanList.get(0));
      if (opType==5){
        intent.putExtra("arcfmt", cmdData.arcFormat);
        intent.putExtra("rar4", cmdData.rar4);
        intent.putExtra("arcinfo", arcInfo);
      }
      if (opType==10 && mCommentText !=null)
        intent.putExtra("arccmt", mCommentText);
      // A comment file whose name starts with TEMP_CMT_PREFIX is deleted once the command has run.
      if (cmdData.commentFile!=null && !cmdData.commentFile.isEmpty()) {
        File f=new File(cmdData.commentFile);
        if (f.getName().startsWith(InfoArchive.TEMP_CMT_PREFIX))
          //noinspection ResultOfMethodCallIgnored
          f.delete();
      }
      // rarx carries retCode: 7 from onCreate unless taskList set another value.
      intent.putExtra("rarx",retCode);
      hostActivity.setResult(Activity.RESULT_OK,intent);
      closeHost();
    }

    /**
     * hostActivity is checked again inside the posted runnable because onDetach may clear it
     * before the runnable runs.
     */
    protected void onProgressUpdate(final int percent){
      if (hostActivity !=null){
        hostActivity.runOnUiThread(new Runnable() {
          public void run() {
            if (hostActivity !=null)
              hostActivity.onProgressUpdate(percent);
          }
        });
      }
    }
  }

  /**
   * Returns false until startTask has created the thread.
   */
  public boolean isCancelled(){
    return bckThread!=null && bckThread.isCancelled();
  }

  public boolean isDone(){
    return bckThread!=null && bckThread.isDone();
  }

  public boolean isRunning(){
    return bckThread!=null && bckThread.isRunning();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    api.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * With the instance retained, a recreated activity attaches here; a completion that arrived
   * while detached is replayed now.
   */
  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    if (activity instanceof Activity) {
      hostActivity=(BackgroundCommand)activity;
      if (delayedCompletion && bckThread!=null)
        bckThread.onThreadCompletion();
    }
  }

  /**
   * setRetainInstance keeps the fragment, its thread and its state across activity recreation.
   * Extract, test and delete show their archive title before the thread starts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    setRetainInstance(true);

    Bundle args=getArguments();
    opType=args.getInt("cmdoptype");
    cmdData=args.getParcelable("cmddata");
    cmdData.hostFragment=this;
    if (opType==2 || opType==3)
      api.startArchiveTitle(opType==2 ? 'X':'T',cmdData.arcName);
    if (opType==4)
      api.startArchiveTitle('D',cmdData.arcName);
    retCode=7;
    startTask();
  }

  /**
   * Releases the wake lock, then cancel either stops running work or finishes the host.
   */
  @Override
  public void onDestroy() {
    api.wakeLockRelease();
    super.onDestroy();
    cancel();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    hostActivity=null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
}
