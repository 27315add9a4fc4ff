package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bridge between the worker thread and the UI thread: worker calls block on the queue until the UI
 * posts a result string, with "C" meaning cancel.
 */
public class BackgroundAPI {

  /**
   * One reply is expected per request, and queueTake clears leftovers after each take so a late or
   * duplicate reply can't answer the next request.
   */
  final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(20);

  PowerManager.WakeLock wakeLock;
  BackgroundFragment host;
  String firstExtracted;  // First file extracted in this command.

  String curArcName; // Name of current archive.
  private char[] pswResult;

  private String lastMsgArcName = "";
  private int msgArcNameCount;

  int currentCommand;
  private String savedTitle;

  long groupTotalArcSize, groupProcessedArcSize; // Total size of all archives in group and total processed size.
  int totalArcNumber, totalArcProcessed;
  private boolean cancelAll = false;
  private boolean autorenameAll = false;

  BackgroundAPI(BackgroundFragment parent) {host=parent;}


  /**
   * Must run on the worker thread, because it blocks until onActivityResult posts the dialog
   * result. Returns "C" at once if the command is already cancelled.
   */
  private String intentToString(final Intent i, final int reqCode) {

    if (host.isCancelled()) return "C";
    waitIfInBackground(); // Wait the main activity if we are in background.
		
		// Post the dialog request intent to UI thread.
    host.hostActivity.runOnUiThread(new Runnable() {
      @Override public void run() {host.startActivityForResult(i, reqCode);}
    });

		// Wait until the dialog is finished in UI thread and obtain result.
    return queueTake();
  }


  public void addMessage(final int code, final String msg, final boolean isError) {
    if (host.isCancelled()) return;
    waitIfInBackground(); // Wait the main activity if we are in background.
    final String arcName = curArcName;
    host.hostActivity.runOnUiThread(new Runnable() { // Post message to UI thread. 
      @Override public void run() {
        if (host.hostActivity==null) return;
        // Headers are only added when several archives are processed, and only when the archive
        // changes, so each archive's messages form one section.
        if (totalArcNumber>1 && arcName!=null && !lastMsgArcName.equals(arcName)) {
          lastMsgArcName=arcName;
          if (msgArcNameCount++>0) {
            /* Add empty message string as group separator between archive sections,
             * except the first section.
             */
            host.hostActivity.addMessage(-1, host.msgList, host.msgCodes, "", false);
          }
          // Print archive name in the beginning of every section.
          host.hostActivity.addMessage(-1, host.msgList, host.msgCodes, arcName, false);
        }
        host.hostActivity.addMessage(code, host.msgList, host.msgCodes, msg, isError);
      }
    });
  }


  public void benchmarkProgress(final long processed, final long speed, final long maxspeed, 
      final boolean error) {
    if (host.hostActivity==null) return;
    host.hostActivity.runOnUiThread(new Runnable() { // Post request to UI thread. 
      @Override public void run() {
        if (host.hostActivity==null) return;
        if (error) {
          TextView tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_errors);
          tw.setTypeface(null, Typeface.BOLD);
          tw.setText(StrF.st(R.string.yes));
          return;
        }
        if (speed>0) {
          TextView tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_curspeed);
          tw.setText(StrF.spaceFormat(speed));

          if (maxspeed>0) {
            tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_resspeed);
            tw.setTypeface(null, Typeface.BOLD);
            tw.setText(StrF.spaceFormat(maxspeed));
            // A nonzero maxspeed marks the final result, so the screen no longer needs to stay on.
            host.hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        }
        TextView tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_elapsedtime);
        tw.setText(getElapsedTime());
        tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_processed);
        // The processed count is given in bytes and shown in whole megabytes, e.g. 5242880 becomes
        // 5.
        tw.setText(StrF.spaceFormat(processed/(1024*1024)));

        host.hostActivity.notifyUpdate();
      }
    });
  }

  public void clean() {
    // Wipes the last dialog password so it doesn't stay in memory after the command.
    if (pswResult!=null) Arrays.fill(pswResult, '\0');
	}

	// Ask to create the next volume.
  public String askCreateVolume(String arcName, long sizeMB) {
    Intent i=new Intent(host.hostActivity, AskCreateVolume.class);
    i.putExtra("arcname", arcName);
    i.putExtra("volsize", sizeMB);
    return intentToString(i, 11);
  }

	// Ask for the next volume.
  public String askNextVolume(String arcName) {
    Intent i=new Intent(host.hostActivity, AskNextVolume.class);
    i.putExtra("arcname", arcName);
    return intentToString(i, 12);
  }

	// Process overwrite name size and time(of existing file) message
  public String askReplace(String name, long size, long mtime, boolean noRename) {
    // Remembered "rename all" and "cancel all" answers skip the dialog for every later file in
    // this command.
    if (autorenameAll) return "AR";
    if (cancelAll) return "C";
    Intent i=new Intent(host.hostActivity, AskReplace.class);
    i.putExtra("fname", name);
    i.putExtra("fsize", size);
    i.putExtra("fmtime", mtime);
    i.putExtra("fnoren", noRename);
    String ret=intentToString(i, 9);
    // "AY" and "AN" aren't kept here; they set the overwrite mode in cmdData instead, so later
    // conflicts are decided there.
    if (ret.equals("AY")) host.cmdData.overwriteMode='Y';
    if (ret.equals("AN")) host.cmdData.overwriteMode='N';
    if (ret.equals("AR")) autorenameAll=true;
    if (ret.equals("C"))  cancelAll=true;
    return ret;
  }


  public void eventMessage(final int uiEvent, final String param) {
    if (host.isCancelled()) return;
    waitIfInBackground(); // Wait the main activity if we are in background.
    host.hostActivity.runOnUiThread(new Runnable() { // Post request to UI thread. 
      @Override public void run() {
        Messages msg=Messages.getInstance().getItem(uiEvent);
        if (host.hostActivity==null) return;
        TextView tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_subtitle);
        // The subtitle is saved before these long steps replace it, so the matching END event can
        // restore it.
        if (msg==Messages.UIEVENT_FILESUMSTART || msg==Messages.UIEVENT_PROTECTSTART || msg==Messages.UIEVENT_RRTESTINGSTART)
          savedTitle=tw.getText().toString();

        switch (msg) {
          case UIEVENT_SEARCHDUPFILESSTART:
          case UIEVENT_DELADDEDSTART:
          case UIEVENT_FILESFOUND:
          case UIEVENT_FILESUMPROGRESS:
          case UIEVENT_PROTECTSTART:
          case UIEVENT_RRTESTINGSTART:
            tw.setText(param); 
            break;
          case UIEVENT_DELADDEDFILE:
            tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_filename);
            tw.setText(param);
            break;
          case UIEVENT_FILESUMEND:
          case UIEVENT_PROTECTEND:
          case UIEVENT_RRTESTINGEND:
            // No break here on purpose: the END events also fall into the TESTADDEDSTART case and
            // save the window title.
            if (savedTitle!=null) tw.setText(savedTitle);
          case UIEVENT_TESTADDEDSTART: 
            savedTitle=host.hostActivity.getTitle().toString();
            break;
          case UIEVENT_TESTADDEDEND:
            host.hostActivity.setTitle(savedTitle);
            break;
        }
      }
    });
  }

  String getElapsedTime() {
    // Integer seconds, e.g. 3725 s shows as 01:02:05. Hours aren't wrapped, so 100 hours or more
    // show extra digits.
    long secElapsed=(System.currentTimeMillis()-host.startTime)/1000;
    return String.format(Locale.US, "%02d:%02d:%02d", // Hours:Min:Sec 
        secElapsed/3600, secElapsed%3600/60, secElapsed%60);
  }

  boolean getPassword(Def.UIPASSWORD_TYPE type, String fileNameW, char[] out) {

    // An empty file name with a known archive means the password is cached under the archive name.
    boolean useArchiveName = type==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE && fileNameW.isEmpty() && curArcName!=null;
    if (type==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE || type==Def.UIPASSWORD_TYPE.UIPASSWORD_FILE) {
      char[] psw = PasswordCache.getInstance().getPassword(useArchiveName?curArcName:fileNameW);
      if (psw!=null) {
        // Copies at most out.length characters, so a longer cached password is truncated and never
        // overflows out.
        System.arraycopy(psw, 0, out, 0, Math.min(psw.length, out.length));
        return true;
      }
    }
    Intent i=new Intent(host.hostActivity, GetPassword.class);
    i.putExtra("cmdoptype",   2);
    i.putExtra("pswtype",     type.ordinal());
    i.putExtra("arcname",     curArcName);
    i.putExtra("fname",       fileNameW);
    // pswResult is set by onActivityResult before the queued result is taken, so it holds this
    // dialog's password here.
    if (intentToString(i,10).equals("C")) return false;
    System.arraycopy(pswResult, 0, out, 0, Math.min(pswResult.length, out.length));
    if (type==Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE) {
      // An empty password, or one starting with '\0', is not cached.
      if (pswResult.length>0 && pswResult[0]!='\0')
        PasswordCache.getInstance().addPassword(fileNameW, pswResult, 60000L);
    }
    return true;
  }


  public void onActivityResult(int reqCode, int resCode, Intent data) {
    switch (reqCode) {
      case 9: // Replace dialog.
      case 10: // Password dialog.
      case 11: // New volume dialog.
      case 12: // Next volume dialog.

        // Any result other than RESULT_OK, such as the user backing out, is reported as cancel.
        if (resCode==Activity.RESULT_OK) {
          if (reqCode==10) pswResult=data.getCharArrayExtra("respsw");
          String res=data.getStringExtra("resstr");
          int resRememberPsw = data.getIntExtra("resrempsw", 0);
          if (resRememberPsw>0 && pswResult!=null)
            PasswordCache.getInstance().remember(pswResult, resRememberPsw);
          postResult(res);
        }
        else
          postResult("C");
        break;
    }
  }


  void postResult(String res) {
    try {
      queue.put(res);
    } 
    catch (InterruptedException ex) {
    }
  }

  String queueTake() {
    // The lock is dropped while waiting for the user, so the device isn't kept awake, and taken
    // again afterwards.
    boolean locked = wakeLock==null ? false : wakeLock.isHeld();
    // Release the wake lock before waiting a user reply.
    if (locked) wakeLockRelease();
    // If the wait is interrupted, the result stays "C" and the operation is treated as cancelled.
    String result = "C";
    try {
      result=queue.take();
    } 
    catch (InterruptedException ex) {
    }
    queue.clear();
    if (locked) wakeLockAcquire();
    return result;
  }

  public void quitWaitMessage() {
    // Must be called once per waitMessage, because waitMessage only returns after a queue item
    // arrives.
    postResult("Y"); // Release the thread waiting in waitMessage.
  }


  public void startArchiveTitle(final int cmd, final String fileNameW) {
    currentCommand=cmd;
    // Only archive titles with a file name count toward totalArcProcessed.
    if (!fileNameW.isEmpty()) totalArcProcessed++;
    if (host.hostActivity==null) return;
    final String title;

    switch (cmd) {
      case 'A': title=StrF.st(R.string.creating); break;
      case 'D': title=StrF.st(fileNameW.isEmpty() ? R.string.deleting : R.string.deleting_from); break;
      case 'X': title=StrF.st(R.string.extracting_from); break;
      case 'T': title=StrF.st(R.string.testing); break;
      case 'U': title=StrF.st(R.string.updating); break;
      default: title="";
    }
    host.hostActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (host.hostActivity!=null)
          host.hostActivity.setTitle(title+" "+PathF.pointToName(fileNameW));
      }
    });
  }

  // File process message (unpacking, testing or creating a file)
  public boolean startFileProcess(final String curfile, final int msgid) {
    // Only the first file extracted is recorded. Later ones don't replace it.
    if (firstExtracted==null && msgid==R.string.extracting) firstExtracted=curfile;
    // With no activity the UI update is skipped, but the command continues as not cancelled.
    if (host.hostActivity==null) return true;

    host.hostActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (host.hostActivity==null) return;
        TextView tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_subtitle);
        tw.setText(msgid);
        tw=(TextView)host.hostActivity.findViewById(R.id.bckcmd_filename);
        tw.setText(curfile);
        host.hostActivity.notifyUpdate();
      }
    });

    return !host.isCancelled(); // Return false if the user cancelled the operation.
  }

	// Display the total progress.
	public void totalProgress(int cmd, long dataProcessed, long totalSize) {
    if (host.hostActivity==null) return;
    // Progress from command 33 is ignored while an archive command is active.
    if (cmd==33 && currentCommand!=0) return;

    // For multi-archive groups, progress covers the whole group. Command 80 always reports its own
    // sizes.
    if (cmd!=80 && groupTotalArcSize!=0) {
      // Use the group sizes to report progress for the whole group.
      dataProcessed += groupProcessedArcSize;
      totalSize = groupTotalArcSize;
    }

    if (dataProcessed>totalSize) dataProcessed=totalSize; // Processed size must not exceed total size.

    // Both values are divided by 4096 until each is at most 0x10000000, keeping the ratio within
    // toPercent's range. For example, 2^40 of 2^41 becomes 2^28 of 2^29, which is still 50%.
    final long denominator = 0x10000000;
    while (dataProcessed>denominator || totalSize>denominator) { // Scale down large values before computing the percentage.
      dataProcessed/=4096;
      totalSize/=4096;
    }
    int progress = MixF.toPercent(dataProcessed, totalSize);
    host.bckThread.totalProgress(progress);
    if (host.hostActivity!=null) host.hostActivity.notifyProgress(progress);
  }

  /* Block until the main activity is available. */
  public void waitIfInBackground() {
    // Polls every 500 ms with no timeout, so the worker stays blocked until an activity is
    // attached.
    if (host.hostActivity!=null) return;
    boolean locked = wakeLock==null ? false : wakeLock.isHeld();
    // Release the wake lock before waiting the main activity.
    if (locked) wakeLockRelease();
    // Wait until the main activity is available.
    while(host.hostActivity==null) {
      SystemClock.sleep(500);
    }
    if (locked) wakeLockAcquire();
  }

  // Show a message box and wait until it is closed.
  public void waitMessage(String text) {
    if (host.isCancelled()) return;
    waitIfInBackground(); // Wait the main activity if we are in background.
    final String headlessMessage = text;
    // Post the request to main thread.
    host.hostActivity.runOnUiThread(new Runnable() {
      @Override public void run() {
        MessageBox.show(host.hostActivity, 0, "", headlessMessage, 48);
      }
    });

		// Wait until the message is closed in main activity.
    queueTake();
  }

  @SuppressLint("WakelockTimeout")
  public void wakeLockAcquire() {
    // Any existing lock is released first, so there is only ever one lock object.
    wakeLockRelease();
    PowerManager pm = (PowerManager) App.ctx().getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:com.ralnevex.rar/BackgroundAPI");
    // Not reference counted, so a single release frees the lock however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  public void wakeLockRelease() {
    if (wakeLock!=null) {
      wakeLock.release();
      wakeLock = null;
    }
  }
}
