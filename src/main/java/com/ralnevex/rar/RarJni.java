package com.ralnevex.rar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * JNI interface of the archiver engine, the native library "ralnevex_rar" that MainActivity loads.
 * The worker thread of BackgroundFragment calls the lib* methods with a LibCmdData; the engine
 * reports back through cmdData.hostFragment.api and stops when the fragment is cancelled.
 */
public class RarJni
{
  // libArcOpen returns an archive handle, or a value from 0 to LIBARCOPEN_MAXERROR when the archive
  // is not opened: LIBARCOPEN_BADARC for a file that is not an archive, LIBARCOPEN_FAILED for any
  // other failure, already reported through addMessage.
  public static final long LIBARCOPEN_FAILED=0;
  public static final long LIBARCOPEN_BADARC=1;
  /**
   * Test a result with > LIBARCOPEN_MAXERROR, not != 0, because 1 is an error code too.
   */
  public static final long LIBARCOPEN_MAXERROR=255;

  // libArcGetItem returns the ordinal of one of these codes, so their order is the engine's.
  public enum FMTGETITEM_CODE {
    FMTGETITEM_SUCCESS,  // The item is filled.
    FMTGETITEM_ENDARC,   // No more items.
    FMTGETITEM_CANCEL,
    FMTGETITEM_BROKEN,
    FMTGETITEM_READERROR,
    FMTGETITEM_UNEXPEOF
  }

  // Archive properties that libArcClose fills for the archive information screen.
  public static class FmtArcInfo {
    String arcType="";   // Format name, for example "ZIP".
    String algoName="";  // Compression algorithm, empty if not known.
    String hostOS="";    // Empty if not known.
    boolean volume,solid,encHeaders,comment;
    int volumeNumber;    // 0 if not known.
    int sfxSize;
    /**
     * Example: version 5.0 is 5*256+0=1280, and 2.9 is 2*256+9=521.
     */
    int unpVer;          // Version needed to extract, major*256+minor, 0 if not known.
    long recoverySize;
  }

  // Command data passed to the engine. It travels in Intents, so it is Parcelable; hostFragment is
  // set by the fragment that runs the command and is not parcelled.
  public static class LibCmdData implements Parcelable {
    String command;         // "A" add, "C" comment, "D" delete, "X" extract, "T" test, "R" repair, "RN" rename.
    String arcName;
    String arcPath;         // Folder inside the archive the command works in.
    String destPath;
    String commentFile;
    String generateMask;
    String[] fileNames;     // Files to add, or names and masks inside the archive.
    char[] password;
    int arcFormat;          // 0 is the app's default format, 1 is ZIP.
    int compMethod;         // 0 store ... 5 best.
    int dictSize;
    int recoverySize;
    int recVolNumber;
    /**
     * The mode holds a character code: 'Y' is stored as 89.
     */
    int overwriteMode;      // '?' ask, 'Y' overwrite, 'N' skip.
    int threads;
    long volSize;
    long freeMem;
    /**
     * These flags travel as one boolean array, so their order must be the same in writeToParcel
     * and in the Parcel constructor.
     */
    boolean rar4,solid,deleteFiles,volPause,testArchived,blake2,showTime,genArcName,separateArc;
    boolean encryptHeaders,keepBroken,noPath,arcToSubfolders,displayExtracted;
    BackgroundFragment hostFragment;

    public LibCmdData() {}

    /**
     * Fields are read in exactly the order writeToParcel writes them, and a mismatch shifts every
     * later value. hostFragment is not parcelled and comes back null.
     */
    private LibCmdData(Parcel in) {
      command=in.readString();
      arcName=in.readString();
      arcPath=in.readString();
      destPath=in.readString();
      commentFile=in.readString();
      generateMask=in.readString();
      fileNames=in.createStringArray();
      // A null password or fileNames written by writeCharArray or writeStringArray is read back as
      // null.
      password=in.createCharArray();
      arcFormat=in.readInt();
      compMethod=in.readInt();
      dictSize=in.readInt();
      recoverySize=in.readInt();
      recVolNumber=in.readInt();
      overwriteMode=in.readInt();
      threads=in.readInt();
      volSize=in.readLong();
      freeMem=in.readLong();
      // Index i holds the i-th flag of the writeToParcel list. A new flag must be added to both
      // lists at the same index.
      boolean[] b=in.createBooleanArray();
      rar4=b[0]; solid=b[1]; deleteFiles=b[2]; volPause=b[3]; testArchived=b[4]; blake2=b[5];
      showTime=b[6]; genArcName=b[7]; separateArc=b[8]; encryptHeaders=b[9]; keepBroken=b[10];
      noPath=b[11]; arcToSubfolders=b[12]; displayExtracted=b[13];
    }

    @Override public void writeToParcel(Parcel out, int flags) {
      out.writeString(command);
      out.writeString(arcName);
      out.writeString(arcPath);
      out.writeString(destPath);
      out.writeString(commentFile);
      out.writeString(generateMask);
      out.writeStringArray(fileNames);
      out.writeCharArray(password);
      out.writeInt(arcFormat);
      out.writeInt(compMethod);
      out.writeInt(dictSize);
      out.writeInt(recoverySize);
      out.writeInt(recVolNumber);
      out.writeInt(overwriteMode);
      out.writeInt(threads);
      out.writeLong(volSize);
      out.writeLong(freeMem);
      out.writeBooleanArray(new boolean[] {rar4,solid,deleteFiles,volPause,testArchived,blake2,
          showTime,genArcName,separateArc,encryptHeaders,keepBroken,noPath,arcToSubfolders,displayExtracted});
    }

    @Override public int describeContents() { return 0; }

    public static final Creator<LibCmdData> CREATOR=new Creator<LibCmdData>() {
      @Override public LibCmdData createFromParcel(Parcel in) { return new LibCmdData(in); }
      @Override public LibCmdData[] newArray(int size) { return new LibCmdData[size]; }
    };
  }

  public native void libAdd(LibCmdData cmdData);
  public native void libAddComment(LibCmdData cmdData);
  public native void libBenchmark(LibCmdData cmdData);
  public native void libDelete(LibCmdData cmdData);
  public native void libExtract(LibCmdData cmdData);
  public native String libGetComment(LibCmdData cmdData);   // null if the archive has no comment.
  public native long libArcOpen(LibCmdData cmdData);        // Sets cmdData.arcFormat and rar4.
  /**
   * Returns an FMTGETITEM_CODE ordinal; compare it with the constant's ordinal().
   */
  public native int libArcGetItem(LibCmdData cmdData, long handle, ListItem item);
  public native void libArcClose(LibCmdData cmdData, long handle, FmtArcInfo info); // info may be null.
  public native void libRename(LibCmdData cmdData);         // fileNames[0] to fileNames[1].
  public native void libRepair(LibCmdData cmdData);         // Writes "fixed."+name in destPath.
  public static native int libGetBuildYear();
}
