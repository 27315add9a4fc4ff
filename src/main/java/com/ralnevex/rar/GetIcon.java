package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

// Icons of file list items by file type. Folders and archives get the app's own icons; other
// files get the icon of the app that opens their type, or the system default one.
public class GetIcon
{
  /**
   * Created on first use. getInstance has no locking.
   */
  private static GetIcon instance;

  // Icons of other files, cached by extension.
  private HashMap<String,Drawable> typeIcons=new HashMap<>();

  public static GetIcon getInstance()
  {
    if (instance==null)
      instance=new GetIcon();
    return instance;
  }

  // Called when the file list is created and after settings change, so icons are loaded again.
  public void setConfig()
  {
    typeIcons.clear();
  }

  // inArchive is set for archive entries: fullName is then a name inside the archive, not a file.
  public void getIcon(Activity activity, boolean inArchive, String name, String fullName, ImageView imageView)
  {
    // Archive entries skip the disk check, because fullName is then not a path on disk.
    if (!inArchive && new File(fullName).isDirectory())
      imageView.setImageResource(R.drawable.ic_folder);
    else
      if (PathF.isArcName(name))
        imageView.setImageResource(R.drawable.ic_file_rar);
      else
        if (name.endsWith(".rev"))
          imageView.setImageResource(R.drawable.ic_file_rev);
        else
          imageView.setImageDrawable(getTypeIcon(activity, PathF.getExt(name).toLowerCase(Locale.US)));
  }

  private Drawable getTypeIcon(Activity activity, String ext)
  {
    Drawable icon=typeIcons.get(ext);
    // Only the first file of each extension resolves an icon. Later files reuse it, including the
    // default icon for unknown types and for an empty extension.
    if (icon==null)
    {
      PackageManager pm=activity.getPackageManager();
      String mime=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      ResolveInfo info=null;
      if (mime!=null)
      {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setType(mime);
        // Only activities that accept the default category count, as for a plain ACTION_VIEW
        // launch.
        info=pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      }
      icon=info!=null ? info.loadIcon(pm) : pm.getDefaultActivityIcon();
      typeIcons.put(ext, icon);
    }
    // Every view gets its own copy, a drawable can be attached to one view only.
    Drawable.ConstantState state=icon.getConstantState();
    return state!=null ? state.newDrawable() : icon;
  }
}
