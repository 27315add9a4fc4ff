/*
 * Binds ListItem entries to the rows of a file or archive list and keeps row selection in the
 * items themselves. setCurDir sets the current folder, font size change, archive info and a
 * storage label, and getView reads these when it fills rows. getView inflates rows once, caches
 * their views in a ViewHolder, and on every call fills the icon, size and time. A secondary mouse
 * button release on a row opens that row's context menu through FileListBase. When checkboxes are
 * on, the first row's checkbox selects or clears all items, while other checkboxes set their own
 * item's selected flag.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<ListItem> {
  private List<ListItem> objects;
  private String curDir;
  private String type;
  private int layout;
  private int topLayout;
  private boolean readOnly;
  private Status status;
  private FileListBase listViewer;
  private Activity activity;
  private boolean checkboxes;
  private int listFontDelta;
  /**
   * One field shared by the touch listeners of every row, holding the button state seen at the
   * last ACTION_DOWN.
   */
  private int mouseButtonState;
  /**
   * Non-null while an archive is listed; its format and sizes then replace the storage label and
   * free space shown on the ".." row.
   */
  InfoArchive.ArcInfo arcInfo;

  public FileListAdapter(Activity activity, FileListBase listViewer, Status status, int layout, int topLayout, List<ListItem> objects, boolean checkboxes) {
    super(activity, layout, objects);
    this.status = status;
    this.activity = activity;
    this.listViewer = listViewer;
    this.objects = objects;
    this.layout = layout;
    this.topLayout = topLayout;
    this.checkboxes = checkboxes;
    listFontDelta = 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 gets its own view type, so a row inflated from topLayout is never recycled for an
    // ordinary item, or the reverse.
    return position == 0 ? 1 : 0;
  }

  List<ListItem> getObjects() {
    return objects;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    final ListItem item = objects.get(position);
    // When both layouts are the same, row 0 is drawn and behaves like any other item, and its
    // checkbox selects only that item.
    final boolean topRow = (getItemViewType(position) == 1) && (layout != topLayout);
    ViewHolder viewHolder;

    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(topRow ? topLayout : layout, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.iconView = view.findViewById(R.id.filelist_icon);
      viewHolder.nameView = view.findViewById(R.id.filelist_name);
      viewHolder.sizeView = view.findViewById(R.id.filelist_size);
      viewHolder.timeView = view.findViewById(R.id.filelist_time);
      // The size change is applied only when a row is inflated, so recycled rows keep the sizes
      // they had then. Pixel sizes are turned into sp before the change is added, so 14sp with a
      // change of -2 becomes 12sp. Results of zero or less are skipped.
      if (listFontDelta != 0) {
        float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        float size = viewHolder.nameView.getTextSize() / scaledDensity + listFontDelta;
        if (size > 0.0f)
          viewHolder.nameView.setTextSize(size);
        size = viewHolder.sizeView.getTextSize() / scaledDensity + listFontDelta;
        if (size > 0.0f)
          viewHolder.sizeView.setTextSize(size);
        size = viewHolder.timeView.getTextSize() / scaledDensity + listFontDelta;
        if (size > 0.0f)
          viewHolder.timeView.setTextSize(size);
      }

      if (checkboxes)
        viewHolder.checkbox = view.findViewById(R.id.filelist_checkbox);

      view.setTag(viewHolder);

      view.setOnTouchListener(new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Taking the secondary button's ACTION_DOWN keeps the row from treating it as an
          // ordinary press, and the matching ACTION_UP then opens the context menu.
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mouseButtonState = event.getButtonState();
            if (mouseButtonState == MotionEvent.BUTTON_SECONDARY)
              return true;
          }
          if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mouseButtonState == MotionEvent.BUTTON_SECONDARY) {
              ViewHolder viewHolder = (ViewHolder)v.getTag();
              if (viewHolder == null)
                return false;

              Integer curDirItemPos = (Integer)viewHolder.nameView.getTag(); // Position of list item, for which context menu is called.
              if (curDirItemPos != null)
                listViewer.processLongClick(v, curDirItemPos);
              return true;
            }
          }
          return false;
        }
      });

      if (checkboxes) {
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
            // The top row's checkbox toggles all items instead of holding its own state. Other
            // checkboxes write into the ListItem held in their tag.
            if (topRow) {
              toggleSelectAll();
              checkbox.setChecked(false);
              Hints.showHint(R.string.hint_long_checkbox_select, Hints.HINT_LONG_PRESS_TO_SELECT, 2);
            }
            else
              ((ListItem)(checkbox.getTag())).selected = checkbox.isChecked();
          }
        });

        viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Runs only on a user click, not when getView sets the state with setChecked, so
            // status is told only about real selection changes.
            status.setSelected();
          }
        });

        SelectionMenu.setListener(viewHolder.checkbox, this, activity, status, objects);
      }
    }
    else { // Reuse the holder of the recycled view.
      viewHolder = (ViewHolder)view.getTag();
    }

    String name = item.name;
    boolean upDir = false;
    if (item.dir && name.equals(".."))
      upDir = true;

    viewHolder.nameView.setTag(position); // Store item position in TextView for long click processing.
    // The tag is set before setChecked, so the change listener fired on a recycled row updates
    // this item and not the one the row showed before.
    if (checkboxes && !topRow) {
      viewHolder.checkbox.setTag(item);
      viewHolder.checkbox.setChecked(item.selected);
    }
    viewHolder.nameView.setText(name);

    String fullName;
    // The full path is stored on the icon view's tag. With no current folder, the bare name is
    // used.
    if (curDir == null)
      fullName = name;
    else
      fullName = PathF.addEndSlash(curDir) + name;

    viewHolder.iconView.setTag(fullName);
    String mtimeStr = "";

    // A time of zero or less leaves the time column blank.
    if(item.mtime > 0) {
      Date date = new Date(item.mtime);
      mtimeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    if (item.dir) {
      // The ".." row shows a folder label in the size column, the storage or archive type in place
      // of the name, and sizes in the time column.
      if (upDir) {
        if ((item.flags & ListItem.FLAGS_ROOT_UPDIR) == 0) {
          viewHolder.sizeView.setText(R.string.up_one_level);
          viewHolder.iconView.setImageResource(R.drawable.ic_upfolder);
        }
        else {
          viewHolder.sizeView.setText(R.string.root_folder);
          viewHolder.iconView.setImageResource(R.drawable.ic_folder);
        }
        if (type != null) {
          int color = viewHolder.sizeView.getCurrentTextColor();
          // Rows on storage that setCurDir found not writable draw the name and time in a fixed
          // colour, and other rows keep the size column's colour.
          viewHolder.nameView.setTextColor(readOnly ? 0xffff8080 : color);
          viewHolder.timeView.setTextColor(readOnly ? 0xffff8080 : color);
          viewHolder.nameView.setText(type);
        }
        if (arcInfo != null) {
          String totalSize = StrF.getShortSize(arcInfo.packSize) + " / " + StrF.getShortSize(arcInfo.unpSize);
          viewHolder.timeView.setText(totalSize);
        } else {
          try {
            if (curDir != null) {
              StatFs stat = new StatFs(curDir);
              long availSize;
              long blockCount;
              long size;
              // The older int getters are cast to long before multiplying, because 1,000,000 free
              // blocks of 4096 bytes come to 4,096,000,000, which is more than an int can hold.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
                size = stat.getBlockSizeLong();
              } else {
                availSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
                blockCount = stat.getBlockCount();
                size = stat.getBlockSize();
              }
              long totalSize = blockCount * size;
              String totalSizeStr = "";
              // A total of zero leaves the text empty. A StatFs IllegalArgumentException is
              // ignored, which leaves the time column as it was.
              if (totalSize != 0)
                totalSizeStr = StrF.getShortSize(availSize) + " / " + StrF.getShortSize(totalSize);
              viewHolder.timeView.setText(totalSizeStr);
            }
          } catch (IllegalArgumentException ignored) {
          }
        }
      }
      else {
        viewHolder.sizeView.setText("");
        viewHolder.timeView.setText(mtimeStr);
        viewHolder.iconView.setImageResource(R.drawable.ic_folder);
      }
    }
    else {
      // Archive names and ".rev" files get fixed icons, and GetIcon picks the icon for any other
      // file.
      if (PathF.isArcName(item.name))
        viewHolder.iconView.setImageResource(R.drawable.ic_file_rar);
      else
      if (item.name.endsWith(".rev"))
        viewHolder.iconView.setImageResource(R.drawable.ic_file_rev);
      else
        GetIcon.getInstance().getIcon(activity, curDir == null, name, fullName, viewHolder.iconView);

      String sizeStr = StrF.getShortSize(item.size);
      viewHolder.sizeView.setText(sizeStr);
      viewHolder.timeView.setText(mtimeStr);
    }
    return view;
  }

  void setCurDir(String curDir, InfoArchive.ArcInfo arcInfo) {
    this.curDir = curDir;

    try {
      // The font size change is read again on each folder change. A value that is not a number
      // counts as 0.
      listFontDelta = Integer.parseInt(SystemF.getSharedPref().getString("prefs_fontsize", "0"));
    } catch (NumberFormatException e) {
      listFontDelta = 0;
    }

    readOnly = false;
    type = "";
    this.arcInfo = arcInfo;
    // Archive format comes first. Otherwise the main external storage is matched by exact path or
    // slash-ended prefix, so "/storage/emulated/0/Download" matches "/storage/emulated/0" but
    // "/storage/emulated/01" does not. Other cards are matched the same way, first against their
    // file folder on non-USB cards and then against their root.
    if (arcInfo != null) {
      type = arcInfo.format;
    }
    else if (curDir != null) {
      String mountName = Environment.getExternalStorageDirectory().getAbsolutePath();
      if (curDir.equals(mountName) || curDir.startsWith(PathF.addEndSlash(mountName))) {
        type = StrF.st(R.string.navmenu_device_storage);
      }
      else {
        ExternalCard.ExDirItem dir = ExternalCard.getDirItem(curDir);
        if (dir != null) {
          if (dir.fileDir != null && !dir.usb && (curDir.equals(dir.fileDir) || curDir.startsWith(PathF.addEndSlash(dir.fileDir)))) {
            type = StrF.st(R.string.navmenu_extsdcard_home);
          }
          else if (dir.rootDir != null && (curDir.equals(dir.rootDir) || curDir.startsWith(PathF.addEndSlash(dir.rootDir)))) {
            type = StrF.st(dir.usb ? R.string.navmenu_usb_drive : R.string.navmenu_extsdcard);
            // Only a card or USB root match can mark the listing read-only.
            readOnly = !ExternalCard.isPathWritable(curDir);
          }
        }
      }
    }
  }

  /**
   * Dummy items are skipped when deciding, but all items are then set alike. If every real item
   * was selected, all are cleared, and otherwise all are selected. For an empty list nothing
   * changes, and notifyDataSetChanged redraws the rows.
   */
  void toggleSelectAll() {
    boolean allWereSelected = true;
    for (ListItem item : objects)
      if (!item.selected && !item.isDummy()) {
        allWereSelected = false;
        break;
      }
    for (ListItem item: objects)
      item.selected = !allWereSelected;
    notifyDataSetChanged();
  }

  /**
   * checkbox stays null when the adapter was built without checkboxes.
   */
  static class ViewHolder {
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView sizeView;
    protected TextView timeView;
    protected CheckBox checkbox;
  }
}
