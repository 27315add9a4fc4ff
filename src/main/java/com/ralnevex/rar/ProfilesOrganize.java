/*
 * Lets the user select stored profiles, delete them, pick the default or select all, then either
 * commits or discards these changes. Edits live only in memory: profiles holds the rows still
 * shown, deletedProfiles the names removed so far, and defProfile the chosen default. OK writes
 * the remaining names, the default and the removal of each deleted profile's options through one
 * editor. Cancel returns without writing anything.
 */
package com.ralnevex.rar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ProfilesOrganize extends AppCompatActivity {
  
  /**
   * One row: a profile name and whether its checkbox is ticked.
   */
  class ProfItem {
    String name;
    boolean selected;
  }

  ArrayList<ProfItem> profiles;
  ArrayList<String> deletedProfiles;
  ProfListAdapter adapter;
  String defProfile;

  // adapter class for list with multiple-selection checkboxes.
  class ProfListAdapter extends ArrayAdapter<ProfItem> {
    private List<ProfItem> objects;
    private Context context;

    public ProfListAdapter(Context context, List<ProfItem> objects) {
      super(context, R.layout.listview_profile, objects);
      this.context = context;
      this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
      ProfItem item = objects.get(position);
      // A new view is inflated for every item.
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // convertView is never reused, so every call builds a fresh row whose checkbox has no
      // listener yet.
      convertView = inflater.inflate(R.layout.listview_profile, parent, false);
      
      TextView t1 = (TextView) convertView.findViewById(R.id.proflist_name);
      t1.setText(item.name);

      TextView t2 = (TextView) convertView.findViewById(R.id.proflist_default);
      if (item.name.equals(defProfile))
        t2.setText(R.string.default_profile);
      else
        t2.setText("");
      
      CheckBox checkBox = (CheckBox) convertView
          .findViewById(R.id.proflist_checkbox);
      // The tag carries the row's item, so the listener updates the item this checkbox was bound
      // to.
      checkBox.setTag(item);
      // Set before the listener is attached, so restoring the stored state does not fire it.
      checkBox.setChecked(item.selected);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          ProfItem item = (ProfItem) buttonView.getTag();
          item.selected=buttonView.isChecked();
        }
      });

      return convertView;
    }
  }

  private void displayProfiles()
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    defProfile=Pref.getString("CProfDefault","");
    ArrayList<String> ProfNames=ProfilesAdd.readProfNames(Pref);
    profiles=new ArrayList<ProfItem>();
    for (String ProfName : ProfNames)
    {
      if (deletedProfiles.contains(ProfName)) // Deleted here, not saved yet.
        continue;
      ProfItem pi=new ProfItem();
      pi.name=ProfName;
      pi.selected=false;
      profiles.add(pi);
    }
    ListView listview = (ListView) findViewById(R.id.proforg_list);
    // The adapter wraps the profiles list itself, so removals and flag changes made in later
    // handlers show up after notifyDataSetChanged.
    adapter=new ProfListAdapter(this,profiles);
    listview.setAdapter(adapter);
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        ProfItem item = profiles.get(position);
        // Tapping anywhere on a row toggles its selection, just as the checkbox does.
        item.selected=!item.selected;
        // Inform the list of the change to update the data on the screen.
        adapter.notifyDataSetChanged();
      }
    });
  }
  
  public void btnhelp_clicked(View view)
  {
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", "profiles_organize.html");
    startActivity(intent);
  }

  public void btndelete_clicked(View view)
  {
    // The iterator's remove deletes rows during the loop without a
    // ConcurrentModificationException.
    for (Iterator<ProfItem> it = profiles.iterator(); it.hasNext(); )
    {
      ProfItem item = it.next();
      if (item.selected)
      {
        deletedProfiles.add(item.name); // Add to those which must be deleted.
        it.remove();
      }
    }
    // defProfile is left as it is even when it names a deleted profile. loadDefaultProfile then
    // finds no such name in the list and loads defaults.
    adapter.notifyDataSetChanged();
  }
  
  public void btnsetdefault_clicked(View view)
  {
    // The first selected row in list order becomes the default; with nothing selected, the default
    // is unchanged.
    for (ProfItem item : profiles)
    {
      if (item.selected)
      {
        defProfile=item.name;
        break;
      }
    }
    adapter.notifyDataSetChanged();
  }

  public void btnselectall_clicked(View view)
  {
    // Works as a toggle: if any row is unselected, all rows get selected. Otherwise, including for
    // an empty list, all are cleared.
    boolean MarkAll=false;
    for (ProfItem item : profiles)
      if (!item.selected)
      {
        MarkAll=true;
        break;
      }
    for (ProfItem item : profiles)
      item.selected=MarkAll;
    adapter.notifyDataSetChanged();
  }

  public void btnok_clicked(View view)
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    SharedPreferences.Editor edit=Pref.edit();
    edit.putString("CProfDefault",defProfile);
    // Rows keep the order they were read in, so the saved name list stays sorted.
    ArrayList<String> ProfNames=new ArrayList<String>();
    for (ProfItem item : profiles)
    {
      ProfNames.add(item.name);
    }
    ProfilesAdd.saveProfNames(edit,ProfNames);
    // Only the per-profile keys of deleted names are removed here; their names are already absent
    // from the list saved above.
    for (String ProfName : deletedProfiles)
      ProfilesAdd.DeleteProfileData(edit,ProfName);
    edit.apply();
    
    Intent res=new Intent();
    setResult(RESULT_OK, res);
    finish();
  }

  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles_organize);
    // Pending deletions survive recreation, and displayProfiles leaves their rows out when it
    // rebuilds the list from preferences. Selections and an unsaved default are lost.
    if (savedInstanceState!=null)
      deletedProfiles=savedInstanceState.getStringArrayList("DeletedProfiles");
    if (deletedProfiles==null)
      deletedProfiles=new ArrayList<String>();
    displayProfiles();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putStringArrayList("DeletedProfiles",deletedProfiles);
  }

}
