package com.ralnevex.rar;

import android.media.MediaScannerConnection;

public class ScanMedia
{
  // Hands created, changed or deleted paths to the media scanner, so media indexes follow them.
  public static void scanMedia(String[] paths)
  {
    // Callers flush their lists after every task, often empty ones.
    if (paths.length==0)
      return;
    // With null MIME types the scanner takes the type from each path, and no completion callback
    // is used.
    MediaScannerConnection.scanFile(App.ctx(), paths, null, null);
  }
}
