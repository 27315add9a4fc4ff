/*
 * Provides the long-press selection popup for a file list and a small dialog activity that asks
 * for a wildcard mask. setListener attaches the popup to a view. The select all, invert and
 * unselect all entries change the selected flag of non-dummy items directly, then refresh the
 * adapter and recount the status. The two mask entries start this activity with request code 31
 * and a "maskselect" flag. The dialog prefills the last saved mask, stores the entered one and
 * returns it along with the same flag. maskSelect applies such a mask to a FileListViewer's list.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

// Select by mask or unselect by mask.
public class SelectionMenu extends AppCompatActivity
{
  /**
   * Preference key for the last mask confirmed with OK, read back in onCreate with "*" as the
   * first-run default.
   */
  private static final String PREF_LASTMASK = "last_mask";

  /**
   * Sets every non-dummy item whose whole name matches the mask to the given select value, then
   * redraws the list and recounts the selection in the status bar.
   */
  public static void maskSelect(final FileListViewer flvSrc, String mask, final boolean select)
  {
    // Wildcards to regexp.
    final String regexp = "(?i)" + mask.replaceAll("\\.|\\+|\\^|\\\\|\\[|\\]|\\(|\\)|\\{|\\}|\\$|&|\\|", "\\\\$0")
                                       .replace("?", ".?")
                                       .replace("*", ".*");
    // Regex metacharacters are escaped before "?" and "*" are replaced, so the dots inserted for
    // wildcards stay unescaped. For example "*.txt" becomes "(?i).*\.txt". "?" becomes ".?", so it
    // matches zero or one character: "a?.c" also matches "a.c". matches() needs the whole name to
    // match.
    for (ListItem item : flvSrc.fileList)
      if (!item.isDummy() && item.name.matches(regexp))
        item.selected = select;

    // The list view's adapter has to be a FileListAdapter, or this cast throws.
    FileListAdapter adapter = (FileListAdapter) flvSrc.listView.getAdapter();
    adapter.notifyDataSetChanged();
    flvSrc.status.setSelected();
  }

  /**
   * Each long press builds a fresh popup from R.menu.select. Selection changes are made on
   * objects, while status.setSelected recounts from its own viewer's list.
   */
  public static void setListener(final View view, final FileListAdapter adapter, final Activity activity, final Status status, final List<ListItem> objects)
  {
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v)
      {
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater popupInflater = popup.getMenuInflater();
        popupInflater.inflate(R.menu.select, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item)
          {
            switch (item.getItemId())
            {
            case R.id.menu_select_select_all:
              for (ListItem listItem : objects)
                if (!listItem.isDummy())
                  listItem.selected = true;
              adapter.notifyDataSetChanged();
              status.setSelected();
              break;

            case R.id.menu_select_invert:
              for (ListItem listItem : objects)
                if (!listItem.isDummy())
                  listItem.selected = !listItem.selected;
              adapter.notifyDataSetChanged();
              status.setSelected();
              break;

            case R.id.menu_select_unselect_all:
              for (ListItem listItem : objects)
                if (!listItem.isDummy())
                  listItem.selected = false;
              adapter.notifyDataSetChanged();
              status.setSelected();
              break;

            case R.id.menu_select_select_by_mask:
            case R.id.menu_select_unselect_by_mask:
              Intent intent = new Intent(activity, SelectionMenu.class);
              // True for select by mask, false for unselect. onCreate reads it back for the title
              // and btnok_clicked echoes it in the result.
              intent.putExtra("maskselect", item.getItemId() == R.id.menu_select_select_by_mask); // Select or unselect by mask.
              // Request code 31 lets the calling activity's onActivityResult recognise the mask
              // dialog's answer.
              activity.startActivityForResult(intent, 31);
              break;
            }
            // Every item, including ids not listed above, is reported as handled.
            return true;
          }
        });

        popup.show();
        // Returning true consumes the long press.
        return true;
      }
    });
  }

  /**
   * Cancel returns RESULT_CANCELED with no data, and the saved mask is left unchanged.
   */
  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * The mask is saved exactly as typed before returning it in "resstr". A missing "maskselect"
   * extra defaults to select.
   */
  public void btnok_clicked(View view)
  {
    EditText editMask = findViewById(R.id.getstring_string);
    String resstr = editMask.getText().toString();
    boolean maskSelect = getIntent().getBooleanExtra("maskselect", true); // Select or unselect.
    SharedPreferences.Editor prefEdit = SystemF.getSharedPref().edit();
    prefEdit.putString(PREF_LASTMASK, resstr);
    prefEdit.apply();

    Intent intent = new Intent();
    intent.putExtra("resstr", resstr);
    intent.putExtra("maskselect", maskSelect);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Type 3 picks the dialog style in SystemF.setTheme. It is applied before super.onCreate so
    // the theme is in place when the layout inflates.
    SystemF.setTheme(this, 3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_string);
    setTitle(getIntent().getBooleanExtra("maskselect", true) ? R.string.menu_select_select_by_mask : R.string.menu_select_unselect_by_mask);
    ((TextView) findViewById(R.id.getstring_info)).setText(R.string.file_mask_info);

    // On first use no mask is stored, so the field shows "*".
    String lastMask = SystemF.getSharedPref().getString(PREF_LASTMASK, "*");
    EditText getstring_string = findViewById(R.id.getstring_string);
    getstring_string.append(lastMask);
  }
}
