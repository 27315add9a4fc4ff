/*
 * Shows the manual favorites as a checkable list and edits an in-memory copy: toggle rows, select
 * all or none, delete the selected ones, or edit the first selected entry in FavoritesAdd. Only OK
 * writes the copy back, replacing both saved lists, and Cancel discards it. An edit is saved by
 * FavoritesAdd itself, and on its result the list is reloaded from preferences, which drops any
 * deletions not yet saved.
 */
package com.ralnevex.rar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritesOrganize extends AppCompatActivity {

  /**
   * Wraps the same favorites list, so removals and selection changes appear after
   * notifyDataSetChanged.
   */
  FavListAdapter adapter;

  /**
   * Working copy of the favorites, rebuilt from preferences by displayFavorites.
   */
  ArrayList<FavItem> favorites;

  private void displayFavorites() {

    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> locations = new ArrayList<>();
    FavoritesAdd.getFavStrings(names, locations, null, false);  // We do not want to return fixed favorites here.

    favorites = new ArrayList<>();

    // If the two saved lists differ in length, rows stop at the shorter one.
    int max_fav = Math.min(names.size(), locations.size());

    for (int i=0; i < max_fav; i++) {
      FavItem item = new FavItem();

      item.name = names.get(i);

      item.location = locations.get(i);

      item.index = i;

      item.selected = false; // By default no favorites selected.

      favorites.add(item);
    }

    ListView lvFavList = findViewById(R.id.favorg_list);
    adapter = new FavListAdapter(this, favorites);
    lvFavList.setAdapter(adapter);

    // Tapping a row toggles its selection and redraws the list so that the checkbox follows.
    lvFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parentAdapter, View view, int pos, long id) {

        FavItem favorite = favorites.get(pos);

        favorite.selected = !favorite.selected;

        adapter.notifyDataSetChanged();
      }
    });

  }

  public void btncancel_clicked(View v) {

    setResult(RESULT_CANCELED);

    finish();
  }

  /**
   * Removes selected items only from the working copy; nothing is saved until OK.
   */
  public void btndelete_clicked(View v) {         //Remove selected

    Iterator itr = favorites.iterator();

    while (itr.hasNext()) {

      FavItem item = (FavItem) itr.next();

      if (item.selected)
        itr.remove();
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Only the first selected item is edited, and its index in the saved list is sent as "favpos".
   */
  public void btnedit_clicked(View v) {         // Edit the first selected favorite item

    for (int i=0; i < favorites.size(); i++)
    {
      FavItem item = favorites.get(i);

      if (!item.selected)
        continue;

      Intent it = new Intent(this, FavoritesAdd.class);

      it.putExtra("favname", item.name);

      it.putExtra("favloc", item.location);

      it.putExtra("favpos", item.index);

      it.putExtra("favreplace", true);

      startActivityForResult(it, 14);

      break;
    }

    adapter.notifyDataSetChanged();
  }

  public void btnhelp_clicked(View v) {

    Intent it = new Intent(this, Help.class);

    it.putExtra("helptopic", "favorites_organize.html");

    startActivity(it);
  }

  /**
   * The working list, in its current order, replaces both saved lists.
   */
  public void btnok_clicked(View v) {

    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> locations = new ArrayList<>();

    for (FavItem item : favorites) {

      names.add(item.name);

      locations.add(item.location);
    }

    FavoritesAdd.saveFavStrings(names, locations);

    setResult(RESULT_OK);

    finish();
  }

  /**
   * If any item is unselected, all become selected; if all are already selected, all are cleared.
   * Example: [on, off] becomes [on, on], and [on, on] becomes [off, off].
   */
  public void btnselectall_clicked(View v) {

    boolean select = false;  // true if some favorite not selected yet.

    Iterator itr = favorites.iterator();

    while (itr.hasNext())
    {
      FavItem item = (FavItem) itr.next();

      if (!item.selected)
      {
        select = true;
        break;
      }
    }

    itr = favorites.iterator();

    while (itr.hasNext()) {

      FavItem item = (FavItem) itr.next();

      item.selected = select;
    }

    adapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // 14 is the request code used by btnedit_clicked, so a saved edit reloads the list from
    // preferences.
    if (requestCode == 14 && resultCode == RESULT_OK)
      displayFavorites();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    SystemF.setTheme(this, 2);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_favorites_organize);

    displayFavorites();
  }

  class FavItem {         // Favorite item contains folder name and check box.

    String name;          // Folder name to display in favorites list.

    String location;      // Folder location (absolute path).

    int index;            // Position in the saved list, which still holds unsaved deletions.

    boolean selected;
  }

  /**
   * Row adapter that builds each row from a FavItem and keeps the checkbox and the item's selected
   * flag in step.
   */
  class FavListAdapter extends ArrayAdapter<FavItem> {

    private Context context;
    private List<FavItem> objects;

    public FavListAdapter(Context context, List<FavItem> objects) {
      super(context, R.layout.listview_profile, objects);
      this.context = context;
      this.objects = objects;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      FavItem item = objects.get(position);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // A new row view is inflated on every call.
      View view = inflater.inflate(R.layout.listview_favorite, parent, false);

      TextView tvName = view.findViewById(R.id.favlist_name);

      tvName.setText(item.name);

      TextView tvLocation = view.findViewById(R.id.favlist_location);

      tvLocation.setText(item.location);

      CheckBox check = view.findViewById(R.id.favlist_checkbox);

      check.setTag(item); // Remember the corresponding favorite item for this checkbox.

      // The checked state is set before the listener is attached, so setting it does not trigger a
      // write-back.
      check.setChecked(item.selected);

      check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

          FavItem fav = (FavItem) buttonView.getTag();      // Restore the corresponding favorite item for this checkbox.

          // The user's tick is written straight into the item without a redraw, so btndelete and
          // btnok see it.
          fav.selected = buttonView.isChecked();
        }
      });

      return view;
    }
  }
}
