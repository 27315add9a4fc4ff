package com.ralnevex.rar;

import java.util.Locale;

// Path and file name helpers. Paths use '/' as separator; the name is the part after the last '/'.
public class PathF
{
  // Extensions of archives the app opens by name. Volumes like ".part2.rar" end with ".rar" too.
  private static final String[] ARC_EXTS = {"rar","zip","zipx","7z","arj","tar","gz","tgz","bz2","xz","z"};

  // "/a/b" gives "/a/b/". An empty path and a path already ending with '/' are kept as they are.
  public static String addEndSlash(String path)
  {
    if (path.isEmpty() || path.endsWith("/"))
      return path;
    return path+"/";
  }

  // "/a/b/" gives "/a/b". The root "/" is kept.
  public static String removeEndSlash(String path)
  {
    // Only one trailing slash is removed: "/a//" gives "/a/".
    if (path.length()>1 && path.endsWith("/"))
      return path.substring(0, path.length()-1);
    return path;
  }

  // Position of the name part: 0 for a bare name, just after the last '/' otherwise.
  public static int getNamePos(String path)
  {
    // When there is no '/', lastIndexOf gives -1, so the result is 0.
    return path.lastIndexOf('/')+1;
  }

  // "/a/b.txt" gives "b.txt", "/" gives "".
  public static String pointToName(String path)
  {
    return path.substring(getNamePos(path));
  }

  // "/a/b.txt" gives "/a", "/b.txt" gives "/" and a bare name gives "".
  public static String removeNameFromPath(String path)
  {
    int pos=path.lastIndexOf('/');
    if (pos==-1)
      return "";
    if (pos==0)
      return "/";
    return path.substring(0, pos);
  }

  // Position of the dot starting the extension of the name part, or -1 if the name has no dot.
  private static int getExtPos(String path)
  {
    int dot=path.lastIndexOf('.');
    // A dot in a folder part is not an extension: "/a.b/c" gives -1. A leading dot counts:
    // ".bashrc" gives position 0.
    return dot<getNamePos(path) ? -1 : dot;
  }

  // Extension without the dot: "a.tar.gz" gives "gz". No extension gives "".
  public static String getExt(String path)
  {
    int dot=getExtPos(path);
    // A trailing dot gives an empty extension: "a." gives "".
    return dot==-1 ? "" : path.substring(dot+1);
  }

  // Replaces the extension, or adds one if there is none: setExt("a.txt","rar") gives "a.rar".
  // A null ext removes the extension: setExt("a.tar.gz",null) gives "a.tar".
  public static String setExt(String path, String ext)
  {
    int dot=getExtPos(path);
    String main=dot==-1 ? path : path.substring(0, dot);
    return ext==null ? main : main+"."+ext;
  }

  // Case insensitive comparison of the name's extension with ext given without the dot.
  public static boolean cmpExt(String path, String ext)
  {
    return getExt(path).equalsIgnoreCase(ext);
  }

  // True for names with an archive extension, including volumes like "a.r00" and "a.7z.001".
  public static boolean isArcName(String path)
  {
    // Locale.US keeps lowercasing the same under locales such as Turkish, where 'I' does not lower
    // to 'i'.
    String ext=getExt(path).toLowerCase(Locale.US);
    for (String arcExt : ARC_EXTS)
      if (ext.equals(arcExt))
        return true;
    String name=pointToName(path).toLowerCase(Locale.US);
    // matches() must cover the whole name. ".r\d\d" accepts ".r00" to ".r99", while ".7z." takes
    // any number of digits, so "a.7z.1" counts.
    return name.matches(".*\\.r\\d\\d") || name.matches(".*\\.7z\\.\\d+");
  }

  public static boolean isFullPath(String path)
  {
    return path.startsWith("/");
  }

  // True if path is an item directly inside folder parent: isParent("/a","/a/b") is true,
  // isParent("/a","/a/b/c") is false.
  public static boolean isParent(String parent, String path)
  {
    // A trailing slash on parent is ignored: isParent("/a/","/a/b") is true. isParent("/","/b") is
    // also true, since both sides give "/".
    return removeNameFromPath(path).equals(removeEndSlash(parent));
  }

  // True if the name contains '*' or '?' wildcards.
  public static boolean isWildcard(String path)
  {
    return path.indexOf('*')!=-1 || path.indexOf('?')!=-1;
  }
}
