package com.ralnevex.rar;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// This class works around SDCARD write limitations with Android API,
// allowing to create/modify files on Sdcard by using File,
// FileInputStream/FileOutputStream compatible methods.
//
// How to use:
// 1) We call "elevate()" to request user elevated permissions to access SDCARD.
//    Permissions are granted for exact directory, so normally the user needs to choose
//    "SDCARD" root directory to allow access anywhere on the SDCARD.
// 2) Elevate() returns permission grant results to onActivityResult(),
//    which stores granted permissions here.
//    Before API 24 we use ExFileInfo activity as a starting point
//    and open the document tree from its result.
// 3) When we need to access files, we call the same functions as from File class,
//    but via ExFile methods. If user granted access to specified path,
//    we redirect operations to Android API, otherwise we use regular file operations.
public class ExFile extends File
{
  // Scoped mode: application must store its data in APK_DATA
  // and request access to other directories (notably SDCARD/external storage)
  // via document tree intent. Only selected directory
  // and its subfolder access is granted in this mode.
  // Non-scoped mode is when application can access any directory it has reading
  // permissions for.
  private enum ScopedMode {
    SCOPED_UNKNOWN, SCOPED_ENABLED, SCOPED_DISABLED;
  }

  // Is the mode Scoped or not.
  private static ScopedMode scopedMode = ScopedMode.SCOPED_UNKNOWN;

  private static final long serialVersionUID = 1L;

  // If elevate was requested.
  private static boolean elevateInProcess = false;

  // Cache for isWritable function.
  private static String lastExtCardPath = null;

  // Cache for isWritable function.
  private static String lastNonExtCardPath = null;

  // Cached contents of getPersistedUriPermissions().
  private static ArrayList<ScopedDirItem> cachedScopedList = null;

  // Last getScopedList() call time, to avoid frequent re-evaluation.
  private static long lastScopedListTime = 0;

  // Cache matchRootPaths() results to speedup operations with the same URI.
  private static Map<Uri, String> rootPathsCache = null;

  // Contains info for directories, which were succesfully elevated.
  // It can be storage root or a subdirectory like /Android/data
  private static class ScopedDirItem {
    String dir;
    Uri uri;
  }

  public ExFile(File parent, String child) {
    super(parent, child);
  }

  public ExFile(String path) {
    super(path);
  }

  // Creates a file in a granted tree and returns its descriptor, or -1.
  public static int createExFile(String path) {
    ExFile file=new ExFile(path);
    String name = file.getAbsolutePath();
    String parent = PathF.removeNameFromPath(name);
    // Paths writable without elevation are refused here with -1; the caller is expected to open
    // them directly.
    if (isWritable(name))
      return -1;
    Uri uri = pathToUri(parent);
    if (uri == null)
      return -1;

    // An existing file is removed first, because createDocument may otherwise create a renamed
    // copy rather than replace it.
    if (file.exists()) {
      file.delete();
    }

    ContentResolver contentResolver = App.ctx().getContentResolver();

    String filename = PathF.pointToName(path);
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathF.getExt(filename).toLowerCase(Locale.US));
    if (mime == null)
      mime = "application/octet-stream";

    try {
      Uri uriChild = DocumentsContract.createDocument(contentResolver, uri, mime, filename);
      if (uriChild == null)
        return -1;
      else
        return contentResolver.openFileDescriptor(uriChild, "rw").detachFd();
    } catch (Exception e) {
      return -1;
    }
  }

  public static void elevate(String path, Activity activity, int resInt) {
    if (Build.VERSION.SDK_INT >= 24) {
      StorageManager sm = activity.getSystemService(StorageManager.class);
      if (sm == null) return;
      StorageVolume volume = sm.getStorageVolume(new File(path));
      if (volume == null) return;
      Intent accessIntent = null;
      if (Build.VERSION.SDK_INT >= 29) {
        String cardMessage = activity.getString(R.string.file_access_card_info);
        Toast.makeText(activity, cardMessage, Toast.LENGTH_SHORT).show();
        accessIntent = volume.createOpenDocumentTreeIntent();
      } else {
        accessIntent = volume.createAccessIntent(null);
      }
      if (accessIntent != null) {
        try {
          // Set before starting the picker and cleared by onActivityResult or on failure here, so
          // callers can tell that a result is still pending.
          elevateInProcess = true;
          activity.startActivityForResult(accessIntent, resInt);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, "SDCARD ERR01/ELEVATE API24+", Toast.LENGTH_LONG).show();
          elevateInProcess = false;
        }
      }
    } else { // Prior to API 24, we handle elevations ourselves.
      try {
        elevateInProcess = true;
        Intent startIntent = new Intent(activity, ExFileInfo.class);
        startIntent.putExtra("resint", resInt);
        // Request code 41 is handled by onActivityResult, which then opens the document tree with
        // the original resInt passed through the "resint" extra.
        activity.startActivityForResult(startIntent, 41);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(activity, "SDCARD ERR02/ELEVATE API23-", Toast.LENGTH_LONG).show();
        elevateInProcess = false;
      }
    }
  }

  // Returns DocumentFile object for a path inside a granted tree, or null if the path
  // is writable directly, not granted or its name does not match.
  static private DocumentFile getDocumentFile(File file) {
    String path = file.getAbsolutePath();
    if (isWritable(path))
      return null;
    Uri uri = pathToUri(path);
    if (uri != null) {
      DocumentFile uriFile=DocumentFile.fromTreeUri(App.ctx(), uri);
      String name=uriFile==null ? null : uriFile.getName();
      // A document whose reported name differs from the requested file name is treated as not
      // found.
      if (name!=null && !name.equals(PathF.pointToName(path)))
        return null;
      return uriFile; 
    }
    return null;
  }

  static public InputStream getInputStream(File file) {
    InputStream stream = null;
    try {
      if (isScoped()) {
        String path = file.getAbsolutePath();
        Uri uri = pathToUri(path);
        if (uri != null) {
          stream = App.ctx().getContentResolver().openInputStream(uri);
        }
      } else
        stream = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      stream = null;
    }
    return stream;
  }

  static public OutputStream getOutputStream(File file) throws FileNotFoundException {
    String name = file.getAbsolutePath();
    String parent = PathF.removeNameFromPath(name);
    if (isWritable(name))
      return new FileOutputStream(file);
    Uri uri = pathToUri(parent);
    if (uri == null)
      return new FileOutputStream(file);

    ExFile ef=new ExFile(name);
    if (ef.exists())
      ef.delete();

    ContentResolver contentResolver = App.ctx().getContentResolver();

    String filename = PathF.pointToName(name);
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(PathF.getExt(filename).toLowerCase(Locale.US));
    if (mime == null)
      mime = "application/octet-stream";

    OutputStream st=null;

    try {
      Uri uriChild = DocumentsContract.createDocument(contentResolver, uri, mime, filename);
      if (uriChild != null)
        st = contentResolver.openOutputStream(uriChild);
    } catch (Exception e) {
      st=null;
    }

    // Whenever the document route cannot give a stream, this falls back to a plain
    // FileOutputStream, which may then throw FileNotFoundException.
    if (st == null)
      st = new FileOutputStream(file);

    return st;
  }

  // Returns persisted trees with write permission and their paths.
  // The result is cached for 5 seconds.
  private static ArrayList<ScopedDirItem> getScopedList() {
    long timeNow = System.currentTimeMillis();
    // Results are reused for 5000 ms; saveUriPermission clears the cache so a new grant is seen at
    // once.
    if (cachedScopedList != null && timeNow - lastScopedListTime < 5000)
      return cachedScopedList;

    lastScopedListTime = timeNow;

    ArrayList<ScopedDirItem> dirs = new ArrayList<ScopedDirItem>();
    ContentResolver contentResolver = App.ctx().getContentResolver();
    List<UriPermission> uriList = contentResolver.getPersistedUriPermissions();
    for (UriPermission uri : uriList)
      if (uri.isWritePermission()) { // Not all permissions are write.
        ScopedDirItem item = new ScopedDirItem();
        item.uri = uri.getUri();
        // Skip trees which do not exist, except phone storage.
        DocumentFile df = DocumentFile.fromTreeUri(App.ctx(), item.uri);
        boolean exists = df.exists();
        // A missing tree is normally dropped, but a tree on "primary" is kept even when the
        // existence check fails.
        if (!exists && DocumentsContract.getTreeDocumentId(item.uri).startsWith("primary:"))
          exists = true; // Phone storage is kept even if it returns false.
        if (exists) {
          item.dir = uriToPath(item.uri);
          dirs.add(item);
        }
      }
    cachedScopedList = dirs;
    return dirs;
  }

  // Selects best user provided starting root path for folder open, create, rename etc.
  // We prefer the shortest path, favouring paths on the first storage root.
  public static String getScopedStartDir() {
    ArrayList<ScopedDirItem> scopedList = getScopedList();
    ArrayList<ExternalCard.ExDirItem> items = ExternalCard.getDirList();
    String PossibleStartDir = null;
    // Starting value above any reachable score, so the first granted dir always sets a result;
    // null is returned only when there are no grants or no storage roots.
    int lowestLength = 10000;

    for (ScopedDirItem scopedPath : scopedList)
      for(int i = 0; i < items.size(); i++) {
        ExternalCard.ExDirItem item = items.get(i);
        int curLen = scopedPath.dir.length();
        // Penalize paths which are not on the first storage root.
        if (i != 0 || (!scopedPath.dir.contains(item.rootDir)))
          curLen += 100;
        if (curLen < lowestLength) {
          PossibleStartDir = scopedPath.dir;
          lowestLength=curLen;
        }
      }
    return PossibleStartDir;
  }

  public static boolean isElevateInProcess() {
    return elevateInProcess;
  }

  public static boolean isScoped() {
    // Scoped mode is always reported as disabled: the cached mode is overwritten with
    // SCOPED_DISABLED on every call, so SCOPED_UNKNOWN and SCOPED_ENABLED are never returned and
    // callers such as getInputStream and listFiles always take the plain File path.
    scopedMode = ScopedMode.SCOPED_DISABLED;
    return scopedMode == ScopedMode.SCOPED_ENABLED;
  }

  // Returns true if the path can be written without elevation.
  // Last results for both cases are cached by directory.
  private static boolean isWritable(String path) {

    String pathDir = PathF.removeNameFromPath(path);
    // Only the most recent directory for each answer is remembered, so alternating between several
    // directories still calls ExternalCard each time.
    if (lastExtCardPath != null && lastExtCardPath.equals(pathDir))
      return false;

    if (lastNonExtCardPath != null && lastNonExtCardPath.equals(pathDir))
      return true;

    if (ExternalCard.isPathWritableBeforeElevation(path)) {
      lastNonExtCardPath = pathDir;
      return true;
    } else {
      lastExtCardPath = pathDir;
      return false;
    }
  }

  public static DocumentFile[] listFiles(String path) {
    Uri uri = pathToUri(path);
    if (uri == null)
      return new DocumentFile[0];
    DocumentFile documentFile=DocumentFile.fromTreeUri(App.ctx(), uri);
    DocumentFile[] files=documentFile.listFiles();
    if (files==null)
      files=new DocumentFile[0];
    return files;
  }

  // Checks if dir can be reached with granted access of any card.
  private static Uri loadCardUri(String path) {
    ArrayList<ScopedDirItem> scopedList = getScopedList();
    for (ScopedDirItem scopedPath : scopedList)
      if (path.startsWith(scopedPath.dir))
        return scopedPath.uri;
    return null;
  }

  // Finds the storage root of a tree URI by looking for "path.<root>" marker files.
  private static String matchRootPaths(Uri docUri) {
    if (rootPathsCache == null)
      rootPathsCache = new HashMap<Uri, String>();
    String rootPath = rootPathsCache.get(docUri);
    // containsKey is checked separately because a null is cached for trees whose root could not be
    // found, so a failed lookup is not repeated.
    if (rootPathsCache.containsKey(docUri))
      return rootPath;

    ArrayList<ExternalCard.ExDirItem> dirs = ExternalCard.getDirList();
    if (dirs.size() == 0)
      return null;
    ExternalCard.ExDirItem item = dirs.get(0);
    if (item.rootDir == null || item.fileDir == null)
      return null;
    String rootWithSlash = PathF.addEndSlash(item.rootDir);
    // The file dir must lie strictly below the root, otherwise there is no relative part to look
    // for inside the tree.
    if (rootWithSlash.length() >= item.fileDir.length())
      return null;
    String dirPart = item.fileDir.substring(rootWithSlash.length());

    // Create "path.<root>" markers in all file dirs.
    for (ExternalCard.ExDirItem dirItem : dirs) {
      if (dirItem.rootDir == null || dirItem.fileDir == null)
        continue;
      // Marker names encode the root path with '/' replaced by '_', so each storage root leaves a
      // distinct file in its own file dir that can later be seen through a document tree.
      String markerPath = PathF.addEndSlash(dirItem.fileDir) + "path." + dirItem.rootDir.replace('/', '_');
      try {
        new File(markerPath).createNewFile();
      } catch (IOException ignored) {
      }
    }

    // Look for the marker of one of roots inside the granted tree.
    String treeDocId = DocumentsContract.getTreeDocumentId(docUri);
    int pos=treeDocId.indexOf(':');
    // A tree ID ending right after ':' (for example "primary:") is the volume root, so no slash is
    // added; any longer ID like "ABCD-1234:Music" needs "/" before the relative part is appended.
    if (pos+1!=treeDocId.length())
      treeDocId+="/"; // doc ID can be only "primary:", it is normal for internal storage.
    treeDocId+=PathF.addEndSlash(dirPart)+"path.";

    for (ExternalCard.ExDirItem dirItem : dirs) {
      if (dirItem.rootDir == null || dirItem.fileDir == null)
        continue;
      
      String docTree = treeDocId + dirItem.rootDir.replace('/', '_');
      Uri testUriAttempt = DocumentsContract.buildDocumentUriUsingTree(docUri, docTree);
      if (DocumentFile.fromTreeUri(App.ctx(), testUriAttempt).exists()) {
        rootPathsCache.put(docUri, dirItem.rootDir);
        return dirItem.rootDir;
      }
    }

    rootPathsCache.put(docUri, null);
    return null;
  }

  public static boolean onActivityResult(BackgroundCommand activity, int requestCode, int resultCode, Intent data){
    if (requestCode==41)
    {
      if (resultCode==Activity.RESULT_OK && data!=null)
        openDocTree(activity, data.getIntExtra("resint", 0));
      else {
        elevateInProcess=false;
        activity.finish();
      }
      return true;
    }

    if (requestCode==36) {
      elevateInProcess=false;
      boolean processingStarted=false;
      if (resultCode==Activity.RESULT_OK && data!=null) {
        Uri uri = data.getData();
        if (uri != null) { // Selected some accessible folder, not cancel.
          // Only read and write grant bits from the result are persisted; other intent flags are
          // masked out.
          saveUriPermission(uri, data.getFlags());
          activity.startProcessing();
          processingStarted=true;
        }
      }
      if (!processingStarted) // Cancelled or no folder selected.
        activity.finish();
      return true;
    }

    return false;
  }

  public static boolean onActivityResult(Browse act, int requestCode, int resultCode, Intent data){
    if (requestCode==35) {
      elevateInProcess=false;
      if (resultCode == Activity.RESULT_OK && data != null) {
        // A null URI is tolerated here because saveUriPermission ignores it.
        saveUriPermission(data.getData(), data.getFlags());
        act.finish();
      }
      return true;
    }
    return false;
  }

  public static boolean onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data){
    if (requestCode==41) {
      if (resultCode==Activity.RESULT_OK && data!=null)
        openDocTree(activity, data.getIntExtra("resint", 0));
      else
        elevateInProcess=false;
      return true;
    }

    switch(requestCode) {
      case 35:
      case 33:
      case 34: {
        elevateInProcess=false;
        if (resultCode == Activity.RESULT_OK && data != null) { // Selected some accessible folder, not cancel.
          Uri uri=data.getData();
          saveUriPermission(uri, data.getFlags());
          if (uri!=null) {
            if (requestCode==33) // Create folder
              NewFolder.askNewFolder(activity, activity.listViewer.curDir);
            if (requestCode==34) // Rename
              CmdRename.askRename(activity, activity.listViewer);
            if (requestCode==35) { // Set list root path
              String path = uriToPath(uri);
              activity.listViewer.setDir(path);
              activity.listViewer.readFilesScoped(null, false);
            }
          }
        }
        // Cancelling the root selection falls back to the best granted dir; if there is none, or
        // it is the current dir, the activity is closed.
        if (resultCode==Activity.RESULT_CANCELED && requestCode==35) { // Revert to path with granted access.
          String path = ExFile.getScopedStartDir();
          if (path == null || path.equals(activity.listViewer.getDir())) {
            String cardMessage = activity.getString(R.string.file_access_card_info);
            Toast.makeText(activity, cardMessage, Toast.LENGTH_LONG).show();
            activity.finish();
          } else {
            activity.listViewer.setDir(path);
            activity.listViewer.readFilesScoped(null, false);
          }
        }
        return true;
      }
    }

    return false;
  }

  // Asks the user to select a local document tree.
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static void openDocTree(Activity activity, int resInt ) {
    Intent it = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

    it.putExtra("android.intent.extra.LOCAL_ONLY", true);
    it.putExtra("android.content.extra.SHOW_ADVANCED", true);
    it.putExtra("android.content.extra.FANCY", true);
    it.putExtra("android.content.extra.SHOW_FILESIZE", true);

    activity.startActivityForResult(it, resInt);
  }

  // Returns a detached descriptor for a file inside a granted tree, or -1.
  public static int openExFile(String path, boolean writeMode){
    File fl=new File(path);
    String name = fl.getAbsolutePath();
    if (isWritable(name))
      return -1;
    Uri uri = pathToUri(name);
    if (uri==null)
      return -1;
    ContentResolver contentResolver = App.ctx().getContentResolver();
    String mode = "r";
    if (writeMode) 
      mode+= "w";
    try {
      ParcelFileDescriptor parcel = contentResolver.openFileDescriptor(uri, mode);
      return parcel.detachFd();
    } catch (Exception e) {
      return -1;
    }
  }

  // Converts a path inside one of granted trees to document URI.
  // Returns null if the path is not inside a granted tree.
  public static Uri pathToUri(String path){
    if (Build.VERSION.SDK_INT < 21)
      return null;
    String uriDir = null;
    Uri treeUri = null;
    ArrayList<ScopedDirItem> scopedList = getScopedList();
    for (ScopedDirItem item : scopedList)
      if (!item.dir.isEmpty() && PathF.addEndSlash(path).startsWith(PathF.addEndSlash(item.dir))) {
        uriDir = item.dir;
        treeUri = item.uri;
        break;
      }

    if (uriDir == null || treeUri == null)
      return null;

    String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);

    // Compared ignoring case, while the prefix test above is case sensitive; an exact match
    // returns the tree root document itself.
    if (uriDir.equalsIgnoreCase(path)) // Asking for granted path itself.
      return DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId);

    // If tree ID has no slash suffix, we need to add it before concatenating.
    String dirWithSlash = PathF.addEndSlash(uriDir);
    int pos=treeDocId.indexOf(':');
    // Same rule as in matchRootPaths: for tree ID "XXXX:Docs" and granted dir
    // "/storage/XXXX/Docs", path "/storage/XXXX/Docs/a.txt" becomes document ID "XXXX:Docs/a.txt";
    // for "primary:" the relative part is appended directly.
    if (pos+1!=treeDocId.length())
      treeDocId+="/"; // Can have suffix only "primary:", it is OK for internal storage.
    treeDocId+=path.substring(dirWithSlash.length());
    return DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId);
  }

  public static String[] readDir(String path){
    DocumentFile[] fileList=listFiles(path);
    ArrayList<String> arr = new ArrayList<String>();
    for (DocumentFile e : fileList)
      arr.add(e.getName());
    return arr.toArray(new String[0]);
  }

  // Returns path if we need to request user elevation rights for accessing it,
  // otherwise null.
  public static String requireElevation(String path){
    String[] pathArray={path};
    return requireElevation(pathArray);
  }

  public static String requireElevation(String pathArr[]){
    if (Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager())
      return null;

    if (Build.VERSION.SDK_INT < 21 || pathArr.length==0)
      return null;

    // Only the first path is checked against granted trees; if it is inside one, no path needs
    // elevation.
    if (loadCardUri(pathArr[0])!=null)
      return null;

    for (String path : pathArr)
      if (!isWritable(path))
        return path; // Caller does not need to find faulty path again.

    return null;
  }

  private static void saveUriPermission(Uri uri, int intentFlags) {
    if (uri != null) {
      App.ctx().getContentResolver().takePersistableUriPermission(uri, (intentFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));
      cachedScopedList=null;
    }
  }

  // ID of Android data storage is either "primary" for main phone internal storage,
  // or a volume ID for external Sd card and flash drive.
  private static String uriToPath(Uri docUri) {
    String docId = DocumentsContract.getTreeDocumentId(docUri);
    String[] docId_parts = docId.split(":");
    if (docId_parts.length==0)
      return "";

    // A tree ID with nothing after ':' maps to the volume root itself.
    String part2=docId_parts.length<2 ? "" : docId_parts[1];

    String rootPath="";
    if (docId_parts[0].equals("primary") ) {
      rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else {
      ArrayList<ExternalCard.ExDirItem> dirList = ExternalCard.getDirList();

      for (ExternalCard.ExDirItem dirItem : dirList)
        if (dirItem.rootDir!=null && dirItem.rootDir.contains(docId_parts[0])) {
          rootPath=dirItem.rootDir;
          break;
        }

      // No root contains the volume ID, try marker files.
      if (rootPath.isEmpty()) { 
        String pathFromMatch=matchRootPaths(docUri);
        if (pathFromMatch!=null)
          rootPath=pathFromMatch;
      }

      // Without a match and with more than one storage root, the second root is used as a guess,
      // so the result may be wrong for a third volume.
      if (rootPath.isEmpty() && dirList.size() > 1) // Return second card root as a guess.
        rootPath = dirList.get(1).rootDir;
    }

    return (part2.isEmpty() ? rootPath : PathF.addEndSlash(rootPath)) + part2;
  }

  // Overrides of File methods which may access files on cards.
  // If requested file is inside a granted tree and not writable directly,
  // we use Android API for it, otherwise regular file operations.

  @Override
  public boolean delete() {
    String path = getAbsolutePath();
    if (isWritable(path))
      return super.delete();
    Uri uri = pathToUri(path);
    if (uri!=null) {
      ContentResolver contentResolver = App.ctx().getContentResolver();
      try {
        return DocumentsContract.deleteDocument(contentResolver, uri);
      } catch (Exception ex) {
        return false;
      }
    }
    return super.delete();
  }

  @Override
  public boolean exists() {
    String path = getAbsolutePath();
    if (isWritable(path))
      return super.exists();
    Uri uri=pathToUri(path);
    if (uri!=null) {
      ContentResolver cr = App.ctx().getContentResolver();
      Cursor c = null;
      try {
        c = cr.query(uri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
        // Existence is taken as a non-empty query result; any failure, including a null cursor,
        // counts as not existing.
        return c.getCount() > 0;
      } catch (Exception e) {
        return false;
      }
      finally {
        if (c!=null)
          c.close();
      }
    }
    return super.exists();
  }

  @Override
  public boolean isDirectory() {
    DocumentFile documentFile = getDocumentFile(this);
    return documentFile == null ? super.isDirectory() : documentFile.isDirectory();
  }

  @Override
  public ExFile[] listFiles() {
    if (ExFile.isScoped()) {
      // In scoped mode file names are taken from DocumentFile list of the granted tree.
      String path = this.getAbsolutePath();
      DocumentFile[] fileList=listFiles(path);
      ExFile[] files = new ExFile[fileList.length];
      for (int i = 0; i < fileList.length; i++) {
        String childPath = PathF.addEndSlash(path) + fileList[i].getName();
        files[i] = new ExFile(childPath);
      }
      return files;
    }
    File[] files = super.listFiles();
    if (files == null)
      return null;
    ExFile[] eFiles = new ExFile[files.length];
    for (int i = 0; i < files.length; i++)
      eFiles[i] = new ExFile(files[i].getAbsolutePath());
    return eFiles;
  }

  @Override
  public boolean mkdir() {
    // An existing directory counts as success, like File.mkdir would not; callers get true for
    // already present dirs.
    if (exists()) return true;
    String path = getAbsolutePath();
    String parent = PathF.removeNameFromPath(path);
    if (isWritable(path)) {
      return super.mkdir();
    }
    Uri uri = pathToUri(parent);
    if (uri==null) {
      return super.mkdir();
    }
    ContentResolver contentResolver = App.ctx().getContentResolver();

    String filename = PathF.pointToName(path);
    try {
      // Creation errors are ignored, because the result is decided by checking existence
      // afterwards.
      DocumentsContract.createDocument(contentResolver, uri, DocumentsContract.Document.MIME_TYPE_DIR, filename);
    } catch (FileNotFoundException ignored) {
    } catch (IllegalArgumentException ignored) {
    } catch (IllegalStateException ignored) {
    }

    return exists();
  }

  @Override
  public boolean renameTo(File dest) {
    String path = this.getAbsolutePath();
    // If either end is directly writable, plain File.renameTo is used even if the other end needs
    // the document API.
    if (isWritable(path) || isWritable(dest.getAbsolutePath()))
      return super.renameTo(dest);
    Uri uri=pathToUri(path);
    if (uri!=null) {
      ContentResolver contentResolver = App.ctx().getContentResolver();
      String destParent = PathF.removeNameFromPath(dest.getAbsolutePath());
      try {
        String sourceParent = PathF.removeNameFromPath(path);
        // Same parent means rename, otherwise move to another directory.
        if (sourceParent.equals(destParent)) {
          return DocumentsContract.renameDocument(contentResolver, uri, dest.getName()) != null;
        } else {
          if (Build.VERSION.SDK_INT < 24)
            return false;
          Uri oldParentUri = pathToUri(sourceParent);
          Uri newParentUri = pathToUri(destParent);
          if (oldParentUri != null && newParentUri != null)
            return DocumentsContract.moveDocument(contentResolver, uri, oldParentUri, newParentUri) != null;
        }
      } catch (IllegalStateException ignored) {
      }
      catch (FileNotFoundException ignored) {
      }

      // Success is the document call's result; a failed or skipped call is a failure.
      return false;
    }
    return super.renameTo(dest);
  }
}
