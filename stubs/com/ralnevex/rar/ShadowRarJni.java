/*
 * Stand-in for the archiver engine, the native library "ralnevex_rar" behind RarJni's native
 * methods, which cannot be had here. Registered as a Robolectric shadow of RarJni
 * (src/test/resources/robolectric.properties), it serves those methods in Java the way their
 * callers use them: it reads the LibCmdData fields the app sets, reports each file and the progress
 * through cmdData.hostFragment.api, asks there through askReplace, getPassword, askNextVolume and
 * askCreateVolume, reports faults through addMessage with the texts of Messages, and stops when the
 * fragment is cancelled. ZIP (format 1) is read and written with zip4j; 7z, arj, tar, gz, bz2, xz and Z are
 * read with Commons Compress. Format 0 archives are recognised by their signature and answered as
 * not supported, as is creating one.
 */

package com.ralnevex.rar;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.SplitOutputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

@Implements(RarJni.class)
public class ShadowRarJni
{
  private static final long UNKNOWN=0x7fffffff7fffffffL; // Size not known.
  private static final int ZIP=1,SEVENZ=2,ARJ=3,TAR=4,GZ=5,BZ2=6,XZ=7,Z=8;
  private static final String[] TYPE_NAMES={"","ZIP","7Z","ARJ","TAR","GZIP","BZIP2","XZ","Z"};
  private static final String TMP_PREFIX="\u0001"; // Parks entries during a rename.

  // Archives opened by libArcOpen, by handle.
  private static final Map<Long,Listing> handles=new ConcurrentHashMap<>();
  private static final AtomicLong lastHandle=new AtomicLong(RarJni.LIBARCOPEN_MAXERROR);

  // State of the command being run.
  private RarJni.LibCmdData cmd;
  private BackgroundAPI api;
  private char[] psw;
  private long total,done;
  private Counter raw;   // Archive bytes read, when the progress follows them.
  private boolean stop;  // The user cancelled in a dialog.
  private int faults,matched;

  private static class Entry {
    String name;
    boolean dir,encrypted;
    long size,packed,mtime;
  }

  private static class Listing {
    Iterator<Entry> items;
    Stream stream; // Read item by item instead, for tar, arj and compressed files.
    RarJni.FmtArcInfo info=new RarJni.FmtArcInfo();
  }

  private interface Source {
    InputStream open() throws IOException;
  }

  private static class WriteFault extends IOException {
    WriteFault(IOException e) { super(e.getMessage(),e); }
  }

  private static class Counter extends FilterInputStream {
    long count;
    Counter(InputStream in) { super(in); }
    @Override public int read() throws IOException { int b=super.read(); if (b>=0) count++; return b; }
    @Override public int read(byte[] b,int off,int len) throws IOException { int n=super.read(b,off,len); if (n>0) count+=n; return n; }
    @Override public long skip(long n) throws IOException { n=super.skip(n); count+=n; return n; }
  }

  private void begin(RarJni.LibCmdData cmdData) {
    cmd=cmdData;
    api=cmd.hostFragment==null ? null : cmd.hostFragment.api;
    psw=cmd.password!=null && cmd.password.length>0 ? cmd.password : null;
    total=done=0;
    raw=null;
    stop=false;
    faults=0;
  }

  private boolean cancelled() {
    return stop || cmd.hostFragment!=null && cmd.hostFragment.isCancelled();
  }

  // Reports message code; str[0] is the archive name, str[1] and str[2] file names.
  private void msg(Messages code,boolean error,String... str) {
    if (error)
      faults++;
    if (api!=null)
      api.addMessage(code.ordinal(),Messages.getInstance().getMsgStr(code.ordinal(),Arrays.copyOf(str,3),new int[3]),error);
  }

  // Reports a fault on name, followed by the system's reason.
  private void fault(Messages code,String name,Exception e) {
    msg(code,true,cmd.arcName,name);
    if (e!=null && e.getMessage()!=null)
      msg(Messages.UIERROR_SYSERRMSG,false,e.getMessage());
  }

  private void event(Messages code,String param) {
    if (api!=null)
      api.eventMessage(code.ordinal(),param);
  }

  private boolean fileStart(String name,int msgId) {
    return (api==null || api.startFileProcess(name,msgId)) && !cancelled();
  }

  private void progress(long n) {
    done+=n;
    if (api!=null)
      api.totalProgress(cmd.command==null ? 0 : cmd.command.charAt(0),raw!=null ? raw.count : done,total);
  }

  // Asks through the password dialog; null if there is none or the user cancelled.
  private char[] askPassword(Def.UIPASSWORD_TYPE type,String name) {
    if (api==null)
      return null;
    char[] buf=new char[128];
    if (!api.getPassword(type,name,buf)) {
      stop=true;
      return null;
    }
    int len=0;
    while (len<buf.length && buf[len]!=0)
      len++;
    return Arrays.copyOf(buf,len);
  }

  private static byte[] head(File f) throws IOException {
    byte[] h=new byte[512];
    try (InputStream in=new FileInputStream(f)) {
      in.readNBytes(h,0,h.length);
    }
    return h;
  }

  private static boolean starts(byte[] h,String sig) {
    for (int i=0;i<sig.length();i++)
      if ((h[i]&0xff)!=sig.charAt(i))
        return false;
    return true;
  }

  private static boolean isTar(byte[] h) {
    return h.length>=262 && starts(Arrays.copyOfRange(h,257,262),"ustar");
  }

  // Format by signature, or -1 if f is not an archive. A ZIP whose first bytes are not a header,
  // such as the last volume of a set, is found by its end record.
  private static int detect(File f,byte[] h) throws IOException {
    if (starts(h,"Rar!\u001a\u0007"))
      return 0;
    if (starts(h,"PK\u0003\u0004") || starts(h,"PK\u0005\u0006") || starts(h,"PK\u0007\u0008"))
      return ZIP;
    if (starts(h,"7z\u00bc\u00af\u0027\u001c"))
      return SEVENZ;
    if (starts(h,"\u0060\u00ea"))
      return ARJ;
    if (starts(h,"\u001f\u008b"))
      return GZ;
    if (starts(h,"BZh"))
      return BZ2;
    if (starts(h,"\u00fd7zXZ\u0000"))
      return XZ;
    if (starts(h,"\u001f\u009d"))
      return Z;
    if (isTar(h))
      return TAR;
    try (RandomAccessFile raf=new RandomAccessFile(f,"r")) {
      byte[] tail=new byte[(int)Math.min(raf.length(),0x10000+22)];
      raf.seek(raf.length()-tail.length);
      raf.readFully(tail);
      for (int i=tail.length-22;i>=0;i--)
        if (starts(Arrays.copyOfRange(tail,i,i+4),"PK\u0005\u0006"))
          return ZIP;
    }
    return -1;
  }

  // Format of the archive to work on, or -1 after reporting why it cannot be used.
  private int format(File f) {
    int fmt;
    try {
      fmt=detect(f,head(f));
    }
    catch (IOException e) {
      fault(Messages.UIERROR_FILEOPEN,cmd.arcName,e);
      return -1;
    }
    if (fmt<0)
      msg(Messages.UIERROR_BADARCHIVE,true,cmd.arcName);
    if (fmt==0)
      msg(Messages.UIERROR_NOTSUPPORTED,true,cmd.arcName,cmd.arcName);
    return fmt>0 ? fmt:-1;
  }

  // True for a ZIP archive; reports why any other file cannot be changed.
  private boolean zipOnly(File f) {
    int fmt=format(f);
    if (fmt>ZIP)
      msg(Messages.UIERROR_RARZIPONLY,true);
    return fmt==ZIP;
  }

  private boolean splitZip(ZipFile zf) throws ZipException {
    if (zf.isSplitArchive())
      msg(Messages.UIERROR_MODIFYVOLUME,true,cmd.arcName);
    return zf.isSplitArchive();
  }

  // Archive name with '/' separators, without trailing '/' and leading "/" or "./".
  private static String clean(String name) {
    name=name.replace('\\','/');
    while (name.startsWith("/") || name.startsWith("./"))
      name=name.substring(name.indexOf('/')+1);
    return name.endsWith("/") ? name.substring(0,name.length()-1):name;
  }

  // "" or a folder inside the archive ending with '/'.
  private static String folder(String path) {
    path=path==null ? "":clean(path);
    return path.isEmpty() ? path:path+"/";
  }

  // True if name is one of masks or lies in one of them; a mask ending with "*" matches every name
  // it starts, so "*" is the whole archive and "a/*" the folder "a".
  private static boolean match(String name,String[] masks) {
    if (masks==null)
      return true;
    for (String mask:masks) {
      String m=mask.endsWith("*") ? folder(mask.substring(0,mask.length()-1)) : clean(mask);
      if (mask.endsWith("*") ? name.startsWith(m) : name.equals(m) || name.startsWith(m+"/"))
        return true;
    }
    return false;
  }

  // zip4j reads names not flagged UTF-8 as IBM437, which keeps every byte; they are decoded again
  // with the "prefs_arc_charset" setting, the charset the app's CharToWide stands for.
  private String zipName(FileHeader h) {
    if (h.isFileNameUTF8Encoded() || cmd.hostFragment==null)
      return h.getFileName();
    String cs=SystemF.getSharedPref().getString("prefs_arc_charset",cmd.hostFragment.cw.getDefaultLocale());
    return new String(h.getFileName().getBytes(Charset.forName("IBM437")),Charset.forName(cs));
  }

  private Entry entry(FileHeader h) {
    Entry e=new Entry();
    e.name=clean(zipName(h));
    e.dir=h.isDirectory();
    e.size=h.getUncompressedSize();
    e.packed=h.getCompressedSize();
    e.mtime=h.getLastModifiedTimeEpoch();
    e.encrypted=h.isEncrypted();
    return e;
  }

  private static Entry entry(SevenZArchiveEntry se) {
    Entry e=new Entry();
    e.name=clean(se.getName());
    e.dir=se.isDirectory();
    e.size=se.getSize();
    e.packed=UNKNOWN;
    e.mtime=se.getHasLastModifiedDate() ? se.getLastModifiedDate().getTime():0;
    if (se.getContentMethods()!=null)
      for (SevenZMethodConfiguration m:se.getContentMethods())
        e.encrypted|=m.getMethod()==SevenZMethod.AES256SHA256;
    return e;
  }

  // Opens a 7z archive, asking for the password when its headers are encrypted.
  private SevenZFile open7z(File f) throws IOException {
    String name=f.getName().replaceFirst("\\.[^.]*$","");
    while (true) {
      try {
        SevenZFile.Builder b=SevenZFile.builder().setFile(f).setUseDefaultNameForUnnamedEntries(true).setDefaultName(name);
        return (psw==null ? b:b.setPassword(psw)).get();
      }
      catch (PasswordRequiredException e) {
        if (psw!=null || (psw=askPassword(Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE,cmd.arcName))==null)
          throw e;
      }
    }
  }

  // Reads a tar, arj or compressed file entry by entry. A compressed file that holds no tar is one
  // entry named after the archive.
  private class Stream implements Closeable {
    final InputStream in;
    final boolean plainTar; // Entry sizes are then also the packed sizes.
    ArchiveInputStream<?> ais;
    ArchiveEntry cur;
    Entry single;

    Stream(File f,int fmt) throws IOException {
      plainTar=fmt==TAR;
      raw=new Counter(new FileInputStream(f));
      InputStream s=new BufferedInputStream(raw);
      try {
        if (fmt==GZ)
          s=new GzipCompressorInputStream(s,true);
        if (fmt==BZ2)
          s=new BZip2CompressorInputStream(s,true);
        if (fmt==XZ)
          s=new XZCompressorInputStream(s,true);
        if (fmt==Z)
          s=new ZCompressorInputStream(s);
        if (fmt==ARJ)
          ais=new ArjArchiveInputStream(s);
        else {
          s=new BufferedInputStream(s);
          s.mark(512);
          byte[] h=s.readNBytes(512);
          s.reset();
          if (fmt==TAR || isTar(h))
            ais=new TarArchiveInputStream(s);
          else {
            single=new Entry();
            single.name=f.getName().replaceFirst("\\.[^.]*$","");
            single.size=UNKNOWN;
            single.packed=f.length();
            single.mtime=f.lastModified();
          }
        }
      }
      catch (Exception e) {
        raw.close();
        throw e instanceof IOException ? (IOException)e : new IOException(e.getMessage(),e);
      }
      in=s;
    }

    Entry next() throws IOException {
      if (ais==null) {
        Entry e=single;
        single=null;
        return e;
      }
      while ((cur=ais.getNextEntry())!=null) {
        // Links and devices of a tar have no data to extract.
        if (cur instanceof TarArchiveEntry && !cur.isDirectory() && !((TarArchiveEntry)cur).isFile())
          continue;
        Entry e=new Entry();
        e.name=clean(cur.getName());
        e.dir=cur.isDirectory();
        e.size=cur.getSize();
        e.packed=plainTar ? e.size:UNKNOWN;
        e.mtime=cur.getLastModifiedDate().getTime();
        return e;
      }
      return null;
    }

    // Data of the current entry; closing it leaves the archive open.
    InputStream data() {
      return new FilterInputStream(ais!=null ? ais:in) {
        @Override public void close() {}
      };
    }

    @Override public void close() throws IOException {
      in.close();
    }
  }

  @Implementation
  protected long libArcOpen(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    File f=new File(cmd.arcName);
    int fmt;
    byte[] h;
    try {
      fmt=detect(f,h=head(f));
    }
    catch (IOException e) {
      fault(Messages.UIERROR_FILEOPEN,cmd.arcName,e);
      return RarJni.LIBARCOPEN_FAILED;
    }
    if (fmt<0)
      return RarJni.LIBARCOPEN_BADARC;
    cmd.arcFormat=fmt;
    if (fmt==0) {
      cmd.rar4=h[6]==0;
      msg(Messages.UIERROR_NOTSUPPORTED,true,cmd.arcName,cmd.arcName);
      return RarJni.LIBARCOPEN_FAILED;
    }
    Listing l=new Listing();
    l.info.arcType=TYPE_NAMES[fmt];
    try {
      List<Entry> items=new ArrayList<>();
      if (fmt==ZIP) {
        ZipFile zf=new ZipFile(f);
        for (FileHeader fh:zf.getFileHeaders()) {
          items.add(entry(fh));
          int v=fh.getVersionNeededToExtract();
          l.info.unpVer=Math.max(l.info.unpVer,v/10*256+v%10);
          int os=fh.getVersionMadeBy()>>8;
          l.info.hostOS=os==0 ? "MS DOS":os==3 ? "Unix":"";
        }
        l.info.volume=zf.isSplitArchive();
        l.info.comment=zf.getComment()!=null && !zf.getComment().isEmpty();
      }
      else if (fmt==SEVENZ) {
        try (SevenZFile sz=open7z(f)) {
          for (SevenZArchiveEntry se:sz.getEntries())
            if (!se.isAntiItem())
              items.add(entry(se));
        }
      }
      else
        l.stream=new Stream(f,fmt);
      l.items=items.iterator();
    }
    catch (IOException e) {
      if (cancelled())
        return RarJni.LIBARCOPEN_FAILED;
      if (psw!=null) {
        fault(Messages.UIERROR_BADPSW,cmd.arcName,null);
        return RarJni.LIBARCOPEN_FAILED;
      }
      return RarJni.LIBARCOPEN_BADARC;
    }
    long handle=lastHandle.incrementAndGet();
    handles.put(handle,l);
    return handle;
  }

  @Implementation
  protected int libArcGetItem(RarJni.LibCmdData cmdData,long handle,ListItem item) {
    Listing l=handles.get(handle);
    if (l==null)
      return RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN.ordinal();
    if (cmdData.hostFragment!=null && cmdData.hostFragment.isCancelled())
      return RarJni.FMTGETITEM_CODE.FMTGETITEM_CANCEL.ordinal();
    Entry e;
    try {
      e=l.stream!=null ? l.stream.next() : l.items.hasNext() ? l.items.next():null;
    }
    catch (EOFException x) {
      return RarJni.FMTGETITEM_CODE.FMTGETITEM_UNEXPEOF.ordinal();
    }
    catch (IOException x) {
      return RarJni.FMTGETITEM_CODE.FMTGETITEM_BROKEN.ordinal();
    }
    if (e==null)
      return RarJni.FMTGETITEM_CODE.FMTGETITEM_ENDARC.ordinal();
    item.name=e.name;
    item.dir=e.dir;
    item.size=e.dir ? 0:e.size;
    item.packedSize=e.dir ? 0:e.packed;
    item.mtime=e.mtime;
    item.encrypted=e.encrypted;
    return RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS.ordinal();
  }

  @Implementation
  protected void libArcClose(RarJni.LibCmdData cmdData,long handle,RarJni.FmtArcInfo info) {
    Listing l=handles.remove(handle);
    if (l==null)
      return;
    try {
      if (l.stream!=null)
        l.stream.close();
    }
    catch (IOException ignored) {
    }
    if (info==null)
      return;
    info.arcType=l.info.arcType;
    info.hostOS=l.info.hostOS;
    info.unpVer=l.info.unpVer;
    info.volume=l.info.volume;
    info.comment=l.info.comment;
  }

  @Implementation
  protected void libExtract(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    extract(cmd.fileNames,cmd.command.startsWith("T"));
  }

  // Extracts to destPath, or only tests, the entries that match masks.
  private void extract(String[] masks,boolean test) {
    File f=new File(cmd.arcName);
    int fmt=format(f);
    if (fmt<0)
      return;
    total=done=0;
    raw=null;
    matched=0;
    File links=null;
    try {
      if (fmt==ZIP) {
        ZipFile set=new ZipFile(f);
        // zip4j takes the volumes of a set by their names, beside the real path of the last one.
        // For a missing volume askNextVolume answers "Y" and the file to read it from, in any
        // folder; then the set is read from a temporary folder holding a copy of the last volume
        // and links named as the others, the one asked for pointing at that file. The folder is
        // removed when done.
        if (set.isSplitArchive()) {
          List<File> volumes=set.getSplitZipFiles(),given=new ArrayList<>();
          for (File v:volumes) {
            File g=v;
            while (!g.exists()) {
              String res=api==null ? "C":api.askNextVolume(v.getPath());
              if (!res.startsWith("Y")) {
                msg(Messages.UIERROR_MISSINGVOL,true,v.getPath());
                return;
              }
              g=new File(res.substring(1));
            }
            given.add(g);
          }
          if (!given.equals(volumes)) {
            links=Files.createTempDirectory("volumes").toFile();
            for (int i=0;i<volumes.size();i++) {
              Path link=new File(links,volumes.get(i).getName()).toPath(),target=given.get(i).getAbsoluteFile().toPath();
              if (i<volumes.size()-1)
                Files.createSymbolicLink(link,target);
              else
                Files.copy(target,link);
            }
          }
        }
        ZipFile zf=links==null ? set:new ZipFile(new File(links,f.getName()));
        List<FileHeader> headers=zf.getFileHeaders();
        for (FileHeader h:headers)
          if (match(clean(zipName(h)),masks))
            total+=h.getUncompressedSize();
        for (FileHeader h:headers) {
          Entry e=entry(h);
          if (!match(e.name,masks))
            continue;
          if (cancelled() || e.encrypted && psw==null && (psw=askPassword(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE,e.name))==null)
            break;
          zf.setPassword(psw);
          unpack(e,() -> zf.getInputStream(h),test);
        }
      }
      else if (fmt==SEVENZ) {
        SevenZFile sz=open7z(f);
        try {
          String locked=null;
          for (SevenZArchiveEntry se:sz.getEntries()) {
            Entry e=entry(se);
            if (match(e.name,masks)) {
              total+=e.size;
              if (e.encrypted && locked==null)
                locked=e.name;
            }
          }
          // The password of the contents is given when the archive is opened.
          if (locked!=null && psw==null) {
            if ((psw=askPassword(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE,locked))==null)
              return;
            sz.close();
            sz=open7z(f);
          }
          SevenZArchiveEntry se;
          while ((se=sz.getNextEntry())!=null && !cancelled()) {
            Entry e=entry(se);
            final SevenZFile s=sz;
            if (!se.isAntiItem() && match(e.name,masks))
              unpack(e,() -> new InputStream() {
                @Override public int read() throws IOException { return s.read(); }
                @Override public int read(byte[] b,int off,int len) throws IOException { return s.read(b,off,len); }
              },test);
          }
        }
        finally {
          sz.close();
        }
      }
      else {
        total=f.length();
        try (Stream s=new Stream(f,fmt)) {
          Entry e;
          while ((e=s.next())!=null && !cancelled()) {
            if (!match(e.name,masks))
              continue;
            if (s.ais!=null && !s.ais.canReadEntryData(s.cur)) {
              matched++;
              fault(Messages.UIERROR_UNKNOWNMETHOD,e.name,null);
            }
            else
              unpack(e,s::data,test);
          }
        }
      }
    }
    catch (IOException e) {
      if (!cancelled())
        fault(e instanceof EOFException ? Messages.UIERROR_UNEXPEOF:Messages.UIERROR_ARCBROKEN,cmd.arcName,e);
    }
    finally {
      if (links!=null) {
        for (File l:links.listFiles())
          l.delete();
        links.delete();
      }
    }
    if (matched==0 && faults==0 && !cancelled())
      msg(Messages.UIERROR_NOFILESTOEXTRACT,true);
  }

  // Extracts or tests one entry.
  private void unpack(Entry e,Source src,boolean test) {
    matched++;
    String name=e.name;
    String path=folder(cmd.arcPath);
    if (!path.isEmpty() && name.startsWith(path))
      name=name.substring(path.length());
    if (cmd.noPath)
      name=name.substring(name.lastIndexOf('/')+1);
    if (("/"+name+"/").contains("/../")) {
      fault(Messages.UIERROR_INVALIDNAME,e.name,null);
      return;
    }
    File out=test || cmd.destPath==null ? null:new File(cmd.destPath,name);
    if (e.dir) {
      if (out!=null && !cmd.noPath && !out.isDirectory() && !out.mkdirs())
        fault(Messages.UIERROR_DIRCREATE,out.getPath(),null);
      return;
    }
    if (!fileStart(e.name,test ? R.string.testing:R.string.extracting))
      return;
    if (out!=null && (out=replace(out,e))==null) {
      if (raw==null)
        progress(e.size); // Skipped, but counted in total.
      return;
    }
    OutputStream os=null;
    if (out!=null) {
      File dir=out.getParentFile();
      if (dir!=null && !dir.isDirectory() && !dir.mkdirs()) {
        fault(Messages.UIERROR_DIRCREATE,dir.getPath(),null);
        return;
      }
      try {
        os=new FileOutputStream(out);
      }
      catch (IOException x) {
        fault(Messages.UIERROR_FILECREATE,out.getPath(),x);
        return;
      }
    }
    boolean keep=true;
    try (InputStream in=src.open();OutputStream o=os) {
      keep=copy(in,o);
    }
    catch (WriteFault x) {
      fault(Messages.UIERROR_FILEWRITE,out.getPath(),x);
      keep=false;
    }
    catch (IOException x) {
      ZipException.Type type=x instanceof ZipException ? ((ZipException)x).getType():null;
      if (type==ZipException.Type.WRONG_PASSWORD) {
        psw=null;
        fault(Messages.UIERROR_BADPSW,e.name,null);
        keep=false;
      }
      else if (type==ZipException.Type.UNKNOWN_COMPRESSION_METHOD)
        fault(Messages.UIERROR_UNKNOWNMETHOD,e.name,null);
      else if (type==ZipException.Type.UNSUPPORTED_ENCRYPTION)
        fault(Messages.UIERROR_UNKNOWNENCMETHOD,e.name,null);
      else if (x instanceof EOFException)
        fault(Messages.UIERROR_UNEXPEOF,e.name,null);
      else
        fault(e.encrypted ? Messages.UIERROR_CHECKSUMENC:Messages.UIERROR_CHECKSUM,e.name,x);
      keep=keep && cmd.keepBroken;
    }
    if (out!=null && !keep)
      out.delete();
    else if (out!=null && e.mtime>0)
      out.setLastModified(e.mtime);
  }

  // File to write for an existing out, as overwriteMode and the user decide; null to skip it.
  private File replace(File out,Entry e) {
    while (out.exists()) {
      if (cmd.overwriteMode=='Y')
        return out;
      if (cmd.overwriteMode=='N' || api==null)
        return null;
      String res=api.askReplace(out.getPath(),e.size,e.mtime/1000,false);
      if (res.equals(AskReplace.REPLACE) || res.equals(AskReplace.REPLACE_ALL))
        return out;
      if (res.equals(AskReplace.SKIP) || res.equals(AskReplace.SKIP_ALL))
        return null;
      if (res.equals(AskReplace.RENAME_AUTO)) {
        String name=out.getName(),ext="";
        if (name.lastIndexOf('.')>0) {
          ext=name.substring(name.lastIndexOf('.'));
          name=name.substring(0,name.lastIndexOf('.'));
        }
        for (int i=1;out.exists();i++)
          out=new File(out.getParentFile(),name+"("+i+")"+ext);
      }
      else if (res.startsWith(AskReplace.RENAME)) {
        String name=res.substring(AskReplace.RENAME.length());
        out=name.startsWith("/") ? new File(name):new File(out.getParentFile(),name);
      }
      else {
        stop=true;
        return null;
      }
    }
    return out;
  }

  // Copies in to out, or only reads in when out is null; false if cancelled.
  private boolean copy(InputStream in,OutputStream out) throws IOException {
    byte[] buf=new byte[0x10000];
    for (int n;(n=in.read(buf))>0;) {
      if (out!=null)
        try {
          out.write(buf,0,n);
        }
        catch (IOException e) {
          throw new WriteFault(e);
        }
      progress(n);
      if (cancelled())
        return false;
    }
    return true;
  }

  @Implementation
  protected void libAdd(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    if (cmd.genArcName && cmd.generateMask!=null && !cmd.generateMask.isEmpty())
      cmd.arcName=genName(cmd.arcName,cmd.generateMask);
    File arc=new File(cmd.arcName);
    boolean update=arc.exists();
    if (update ? !zipOnly(arc):cmd.arcFormat!=ZIP) {
      if (!update)
        msg(Messages.UIERROR_NOTSUPPORTED,true,cmd.arcName,cmd.arcName);
      return;
    }
    if (api!=null)
      api.startArchiveTitle(update ? 'U':'A',cmd.arcName);
    List<File> files=new ArrayList<>();
    List<String> names=new ArrayList<>();
    for (String name:cmd.fileNames) {
      // "folder/*" stands for the contents of folder.
      boolean all=name.endsWith("/*");
      File f=new File(all ? name.substring(0,name.length()-2):name);
      File[] list=all ? f.listFiles():new File[] {f};
      if (list==null || !f.exists())
        fault(Messages.UIERROR_FILEOPEN,name,null);
      else
        for (File c:list)
          collect(c,folder(cmd.arcPath)+c.getName(),files,names);
    }
    if (files.isEmpty()) {
      msg(Messages.UIERROR_NOFILESTOADD,true);
      return;
    }
    for (File f:files)
      total+=f.isFile() ? f.length():0;
    String comment=comment();
    try {
      if (update)
        update(arc,files,names,comment);
      else
        create(arc,files,names,comment);
    }
    catch (IOException e) {
      if (!cancelled())
        fault(update ? Messages.UIERROR_FILEWRITE:Messages.UIERROR_FILECREATE,cmd.arcName,e);
    }
    if (cancelled() || faults>0)
      return;
    if (cmd.testArchived) {
      event(Messages.UIEVENT_TESTADDEDSTART,"");
      String command=cmd.command;
      cmd.command="T";
      extract(new String[] {"*"},true);
      cmd.command=command;
      event(Messages.UIEVENT_TESTADDEDEND,"");
    }
    if (cmd.deleteFiles && !cancelled() && faults==0) {
      event(Messages.UIEVENT_DELADDEDSTART,Messages.getInstance().getMsgStr(Messages.UIEVENT_DELADDEDSTART.ordinal(),new String[3],new int[3]));
      // Backwards, so a folder comes after its contents.
      for (int i=files.size()-1;i>=0 && !cancelled();i--) {
        File f=files.get(i);
        if (f.isDirectory())
          f.delete(); // Stays if it holds files not added.
        else {
          event(Messages.UIEVENT_DELADDEDFILE,f.getPath());
          if (!f.delete())
            fault(Messages.UIERROR_FILEDELETE,f.getPath(),null);
        }
      }
    }
  }

  // The archive name with the time put before its extension in the form of mask: y year, m month
  // (minutes once h came before), d day, h hour, s second, as many digits as the letter is
  // repeated; other characters are kept.
  private static String genName(String arcName,String mask) {
    java.time.LocalDateTime t=java.time.LocalDateTime.now();
    StringBuilder sb=new StringBuilder();
    boolean hour=false;
    for (int i=0,n;i<mask.length();i+=n) {
      char c=Character.toLowerCase(mask.charAt(i));
      for (n=1;i+n<mask.length() && Character.toLowerCase(mask.charAt(i+n))==c;n++);
      int v;
      switch (c) {
        case 'y': v=t.getYear(); break;
        case 'm': v=hour ? t.getMinute():t.getMonthValue(); break;
        case 'd': v=t.getDayOfMonth(); break;
        case 'h': v=t.getHour(); hour=true; break;
        case 's': v=t.getSecond(); break;
        default: sb.append(mask,i,i+n); continue;
      }
      String d=String.format("%0"+n+"d",v);
      sb.append(d.substring(d.length()-n));
    }
    int dot=arcName.lastIndexOf('.');
    if (dot<=arcName.lastIndexOf('/'))
      dot=arcName.length();
    return arcName.substring(0,dot)+sb+arcName.substring(dot);
  }

  private static void collect(File f,String name,List<File> files,List<String> names) {
    files.add(f);
    names.add(f.isDirectory() ? name+"/":name);
    File[] list=f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles():null;
    if (list!=null)
      for (File c:list)
        collect(c,name+"/"+c.getName(),files,names);
  }

  // Text of commentFile, null if none is given.
  private String comment() {
    if (cmd.commentFile==null || cmd.commentFile.isEmpty())
      return null;
    try {
      byte[] b=Files.readAllBytes(new File(cmd.commentFile).toPath());
      String s=new String(b,InfoComment.detectEncoding(b));
      return s.startsWith("\ufeff") ? s.substring(1):s;
    }
    catch (IOException e) {
      fault(Messages.UIERROR_FILEOPEN,cmd.commentFile,e);
      return null;
    }
  }

  private ZipParameters params(String name,File f) {
    ZipParameters p=new ZipParameters();
    p.setFileNameInZip(name);
    p.setLastModifiedFileTime(f.lastModified());
    p.setEntrySize(f.isDirectory() ? 0:f.length());
    // compMethod is the position in the app's list: store, fastest, fast, normal, good, best.
    CompressionLevel[] levels={CompressionLevel.FASTEST,CompressionLevel.FAST,CompressionLevel.NORMAL,
        CompressionLevel.MAXIMUM,CompressionLevel.ULTRA};
    if (cmd.compMethod<=0 || f.isDirectory())
      p.setCompressionMethod(CompressionMethod.STORE);
    else
      p.setCompressionLevel(levels[Math.min(cmd.compMethod,levels.length)-1]);
    if (psw!=null && !f.isDirectory()) {
      p.setEncryptFiles(true);
      p.setEncryptionMethod(EncryptionMethod.AES);
      p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
    }
    return p;
  }

  // Writes a new ZIP archive, in volumes of volSize if it is set.
  private void create(File arc,List<File> files,List<String> names,String comment) throws IOException {
    boolean complete=false;
    try (ZipOutputStream zos=new ZipOutputStream(cmd.volSize>0 ? new Volumes(arc):new FileOutputStream(arc),psw)) {
      for (int i=0;i<files.size();i++) {
        File f=files.get(i);
        if (!fileStart(names.get(i),R.string.creating))
          return;
        InputStream in=null;
        if (f.isFile())
          try {
            in=new FileInputStream(f);
          }
          catch (IOException e) {
            fault(Messages.UIERROR_FILEOPEN,f.getPath(),e);
            continue;
          }
        zos.putNextEntry(params(names.get(i),f));
        if (in!=null)
          try (InputStream fin=in) {
            copy(fin,zos);
          }
          catch (WriteFault e) {
            throw e;
          }
          catch (IOException e) {
            fault(Messages.UIERROR_FILEREAD,f.getPath(),e);
          }
        zos.closeEntry();
        if (cancelled())
          return;
      }
      if (comment!=null)
        zos.setComment(comment);
      complete=true;
    }
    finally {
      // An archive left incomplete is removed with its volumes.
      if (!complete) {
        String base=arc.getName().replaceFirst("\\.[^.]*$","");
        for (int i=1;new File(arc.getParentFile(),String.format("%s.z%02d",base,i)).delete();i++);
        arc.delete();
      }
    }
  }

  // Adds to an existing ZIP archive; zip4j replaces entries of the same name.
  private void update(File arc,List<File> files,List<String> names,String comment) throws IOException {
    ZipFile zf=new ZipFile(arc,psw);
    if (splitZip(zf))
      return;
    for (int i=0;i<files.size();i++) {
      File f=files.get(i);
      if (!fileStart(names.get(i),R.string.updating))
        return;
      zf.addFile(f,params(names.get(i),f));
      progress(f.isFile() ? f.length():0);
    }
    if (comment!=null)
      zf.setComment(comment);
  }

  // Volumes of volSize bytes, at least the smallest zip4j allows. With volPause every next volume
  // waits for askCreateVolume: "A..." creates all the rest, "Y..." this one, anything else cancels.
  // The size and name given there are not used: zip4j names the volumes itself.
  private class Volumes extends SplitOutputStream {
    private boolean pause=cmd.volPause;

    Volumes(File arc) throws IOException {
      super(arc,Math.max(cmd.volSize,65536));
    }

    @Override public void write(byte[] b,int off,int len) throws IOException {
      next(len);
      super.write(b,off,len);
    }

    @Override public boolean checkBufferSizeAndStartNextSplitFile(int size) throws ZipException {
      next(size);
      return super.checkBufferSizeAndStartNextSplitFile(size);
    }

    private void next(int len) throws ZipException {
      if (stop)
        throw new ZipException("cancelled");
      try {
        if (!pause || getFilePointer()+len<=getSplitLength())
          return;
      }
      catch (IOException e) {
        throw new ZipException(e);
      }
      String res=api==null ? "A":api.askCreateVolume(cmd.arcName,getSplitLength());
      if (res.startsWith("A"))
        pause=false;
      else if (!res.startsWith("Y")) {
        stop=true;
        throw new ZipException("cancelled");
      }
    }
  }

  @Implementation
  protected void libDelete(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    if (!zipOnly(new File(cmd.arcName)))
      return;
    try {
      ZipFile zf=new ZipFile(cmd.arcName);
      if (splitZip(zf))
        return;
      List<String> names=new ArrayList<>();
      for (FileHeader h:zf.getFileHeaders())
        if (match(clean(zipName(h)),cmd.fileNames))
          names.add(h.getFileName());
      if (names.isEmpty()) {
        msg(Messages.UIERROR_NOFILESTODELETE,true);
        return;
      }
      for (String name:names)
        if (!fileStart(name,R.string.deleting))
          return;
      zf.removeFiles(names);
    }
    catch (IOException e) {
      fault(Messages.UIERROR_OPFAILED,null,e);
    }
  }

  @Implementation
  protected void libRename(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    if (!zipOnly(new File(cmd.arcName)))
      return;
    String from=clean(cmd.fileNames[0]),to=clean(cmd.fileNames[1]);
    try {
      ZipFile zf=new ZipFile(cmd.arcName);
      if (splitZip(zf))
        return;
      // A folder is renamed with everything in it; zip4j renames each entry that starts with a key.
      Map<String,String> inFolder=new HashMap<>();
      List<String> longer=new ArrayList<>();
      String file=null;
      for (FileHeader h:zf.getFileHeaders()) {
        String n=h.getFileName();
        if (n.startsWith(from+"/"))
          inFolder.put(n,to+n.substring(from.length()));
        else if (n.equals(from))
          file=n;
        else if (n.startsWith(from))
          longer.add(n);
      }
      if (inFolder.isEmpty() && file==null) {
        msg(Messages.UIERROR_FILERENAME,true,cmd.arcName,from,to);
        return;
      }
      if (!fileStart(from,R.string.updating))
        return;
      if (!inFolder.isEmpty())
        zf.renameFiles(inFolder);
      if (file!=null) {
        // Other names that start with the file's name are parked meanwhile, longest first, so that
        // each rename matches its own entry only.
        longer.sort((a,b) -> b.length()-a.length());
        for (String n:longer)
          zf.renameFile(n,TMP_PREFIX+n);
        zf.renameFile(from,to);
        for (String n:longer)
          zf.renameFile(TMP_PREFIX+n,n);
      }
    }
    catch (IOException e) {
      msg(Messages.UIERROR_FILERENAME,true,cmd.arcName,from,to);
      if (e.getMessage()!=null)
        msg(Messages.UIERROR_SYSERRMSG,false,e.getMessage());
    }
  }

  @Implementation
  protected String libGetComment(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    if (format(new File(cmd.arcName))!=ZIP)
      return null;
    try {
      return new ZipFile(cmd.arcName).getComment();
    }
    catch (IOException e) {
      msg(Messages.UIERROR_CMTBROKEN,true);
      return null;
    }
  }

  @Implementation
  protected void libAddComment(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    if (!zipOnly(new File(cmd.arcName)))
      return;
    String comment=comment();
    if (comment==null)
      return;
    try {
      ZipFile zf=new ZipFile(cmd.arcName);
      if (!splitZip(zf))
        zf.setComment(comment);
    }
    catch (IOException e) {
      fault(Messages.UIERROR_OPFAILED,null,e);
    }
  }

  // Copies the entries of a damaged ZIP that still read into "fixed."+name in destPath.
  @Implementation
  protected void libRepair(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    File arc=new File(cmd.arcName);
    int fmt;
    try {
      fmt=detect(arc,head(arc));
    }
    catch (IOException e) {
      fault(Messages.UIERROR_FILEOPEN,cmd.arcName,e);
      return;
    }
    if (fmt==0 || fmt>ZIP) {
      msg(fmt==0 ? Messages.UIERROR_NOTSUPPORTED:Messages.UIERROR_RARZIPONLY,true,cmd.arcName,cmd.arcName);
      return;
    }
    File out=new File(cmd.destPath,"fixed."+arc.getName());
    msg(Messages.UIMSG_BUILD,false,out.getPath());
    int count;
    try {
      count=repairZip(arc,out);
      if (count<0) // The password came with an encrypted entry, after the output was begun.
        count=repairZip(arc,out);
    }
    catch (IOException e) {
      fault(Messages.UIERROR_FILECREATE,out.getPath(),e);
      count=0;
    }
    if (count<=0) {
      out.delete();
      if (!cancelled())
        msg(Messages.UIERROR_NOFILESREPAIRED,true);
    }
  }

  // Reads the local headers one after another, so a lost central directory does not matter.
  // Returns the entries copied, or -1 to start again now that the password is known.
  private int repairZip(File arc,File out) throws IOException {
    int count=0;
    total=arc.length();
    boolean encrypting=psw!=null;
    try (Counter in=new Counter(new FileInputStream(arc));
         net.lingala.zip4j.io.inputstream.ZipInputStream zin=new net.lingala.zip4j.io.inputstream.ZipInputStream(
             new BufferedInputStream(in),() -> psw!=null ? psw:(psw=askPassword(Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE,cmd.arcName)));
         ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(out),psw)) {
      raw=in;
      while (!cancelled()) {
        LocalFileHeader h;
        try {
          // Each entry is read to its end; one whose checksum failed would fail again if read on.
          if ((h=zin.getNextEntry(null,false))==null)
            break;
        }
        catch (IOException e) {
          if (e instanceof ZipException && ((ZipException)e).getType()==ZipException.Type.WRONG_PASSWORD && !cancelled())
            fault(Messages.UIERROR_BADPSW,cmd.arcName,null);
          break; // Nothing after it can be found.
        }
        if (h.isEncrypted() && !encrypting)
          return -1;
        if (!fileStart(h.getFileName(),R.string.msg_copying_data))
          break;
        ByteArrayOutputStream data=new ByteArrayOutputStream();
        try {
          copy(zin,data);
        }
        catch (IOException e) {
          fault(h.isEncrypted() ? Messages.UIERROR_CHECKSUMENC:Messages.UIERROR_CHECKSUM,h.getFileName(),null);
          continue;
        }
        ZipParameters p=new ZipParameters();
        p.setFileNameInZip(h.getFileName());
        p.setLastModifiedFileTime(h.getLastModifiedTimeEpoch());
        p.setEntrySize(data.size());
        if (h.isDirectory())
          p.setCompressionMethod(CompressionMethod.STORE);
        else if (h.isEncrypted()) {
          p.setEncryptFiles(true);
          p.setEncryptionMethod(EncryptionMethod.AES);
          p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        zos.putNextEntry(p);
        data.writeTo(zos);
        zos.closeEntry();
        count++;
      }
    }
    return count;
  }

  // Compresses generated data in memory on cmdData.threads threads until cancelled, and reports
  // the bytes processed and the speed in KB/s; after 10 seconds also the resulting average speed.
  @Implementation
  protected void libBenchmark(RarJni.LibCmdData cmdData) {
    begin(cmdData);
    byte[] data=new byte[1<<20];
    Random random=new Random(1);
    for (int i=0;i<data.length;i++)
      data[i]=(byte)('a'+random.nextInt(8)+(i/64%4)*8);
    AtomicLong processed=new AtomicLong();
    AtomicBoolean error=new AtomicBoolean();
    List<Thread> workers=new ArrayList<>();
    int threads=cmd.threads>0 ? cmd.threads:Runtime.getRuntime().availableProcessors();
    for (int t=0;t<threads;t++) {
      Thread worker=new Thread(() -> {
        byte[] packed=new byte[data.length+1024],unpacked=new byte[data.length];
        Deflater deflater=new Deflater();
        Inflater inflater=new Inflater();
        while (!cancelled()) {
          deflater.reset();
          deflater.setInput(data);
          deflater.finish();
          int size=deflater.deflate(packed);
          inflater.reset();
          inflater.setInput(packed,0,size);
          try {
            if (inflater.inflate(unpacked)!=data.length || !Arrays.equals(data,unpacked))
              error.set(true);
          }
          catch (DataFormatException e) {
            error.set(true);
          }
          processed.addAndGet(data.length);
        }
      });
      worker.start();
      workers.add(worker);
    }
    // Real time, which Robolectric's clock for the app's code is not.
    Clock clock=Clock.systemUTC();
    long start=clock.millis(),last=start,lastProcessed=0;
    while (!cancelled()) {
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        break;
      }
      long now=clock.millis(),p=processed.get();
      long speed=(p-lastProcessed)*1000/1024/Math.max(now-last,1);
      long result=now-start>=10000 ? p*1000/1024/(now-start):0;
      if (api!=null) {
        api.benchmarkProgress(p,speed,result,false);
        if (error.get())
          api.benchmarkProgress(p,0,0,true);
      }
      last=now;
      lastProcessed=p;
    }
    for (Thread worker:workers)
      try {
        worker.join();
      }
      catch (InterruptedException ignored) {
      }
  }

  @Implementation
  protected static int libGetBuildYear() {
    return Year.now().getValue();
  }
}
