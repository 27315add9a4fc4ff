/*
 * Keeps the user's favorite folders in shared preferences as two parallel string lists, names and
 * locations, and merges them with fixed entries for device storage and each further mounted
 * volume. getFavStrings puts the fixed entries first, drops manual entries that repeat a fixed
 * location and saves that cleanup, then fills whichever output lists the caller passes.
 * getLocation resolves a position in that merged list to a folder and checks that the folder still
 * exists. The activity adds or replaces one manual entry at a position and saves both lists
 * together.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class FavoritesAdd extends AppCompatActivity {

  private static final String EXT_CARD_PATH_CODE = "ext_card_path";

  /**
   * Row kinds: manual folders, the primary storage, and further volumes, split by their usb flag.
   */
  enum FAV_TYPES { FAV_DIR, FAV_INTCARD, FAV_EXTCARD, FAV_USB };

  /**
   * Below API 21 a second italic line is added, "writable" when withHint is true and "read only"
   * otherwise; from API 21 only the plain card name is returned.
   */
  private static String extCardRootName(boolean withHint)
  {
    String s = StrF.st(R.string.navmenu_extsdcard);

    if (!ExternalCard.isEntireCardWritable())
    {
      String modifier = StrF.st(withHint ? R.string.writable : R.string.read_only);

      s = s+"<br><i>"+modifier+"</i>";
    }

    return s;
  }

  /**
   * With expand_folders false only the manual entries are returned, so positions match the saved
   * lists.
   */
  public static void getFavStrings(ArrayList<String> names,
                                   ArrayList<String> locations,
                                   ArrayList<FavoritesAdd.FAV_TYPES> types,
                                   boolean expand_folders)
  {
    SharedPreferences pref = SystemF.getSharedPref();

    final ArrayList<String> fixed_names = new ArrayList<>();

    final ArrayList<String> fixed_locations = new ArrayList<>();

    ArrayList<FAV_TYPES> fixed_types = new ArrayList<>(); // Types for fixed_names.

    if (expand_folders)
      getFixedStrings(fixed_names, fixed_locations, fixed_types);

    ArrayList<String> manual_names = SystemF.prefStringsRead(pref, "FavNames");

    ArrayList<String> manual_locations = SystemF.prefStringsRead(pref, "FavLocations");

    boolean update_needed = false;

    // Each fixed location removes at most one matching manual entry. Example: fixed locations
    // ["/storage/emulated/0", "/storage/0F17-1E15"] and manual ["/storage/0F17-1E15", "/x"] leave
    // manual ["/x"], which is then saved back.
    for (String loc : fixed_locations)
      if (manual_locations.indexOf(loc) != -1) // Manually added item duplicates a fixed location.
      {
        int pos = manual_locations.indexOf(loc);

        manual_names.remove(pos);

        manual_locations.remove(pos);

        update_needed = true;
      }

    // Every manual entry is typed FAV_DIR after the fixed types, so the types list lines up with
    // the merged names built below.
    for (int i=0; i < manual_names.size(); i++)
      fixed_types.add(FAV_TYPES.FAV_DIR);

    if (update_needed)
      saveFavStrings(manual_names, manual_locations);

    fixed_names.addAll(manual_names);

    fixed_locations.addAll(manual_locations);

    // The first entry whose location is the literal "ext_card_path" code is dropped from names and
    // locations.
    int ext_card_pos = fixed_locations.indexOf(EXT_CARD_PATH_CODE);

    if (ext_card_pos != -1 && ext_card_pos < fixed_names.size() && ext_card_pos < fixed_locations.size())
    {
      fixed_names.remove(ext_card_pos); // Remove the external card placeholder entry.

      fixed_locations.remove(ext_card_pos);
    }

    // Each output list is cleared and refilled, and a null argument skips that list.
    if (names != null)
    {
      names.clear();
      names.addAll(fixed_names);
    }

    if (locations != null)
    {
      locations.clear();
      locations.addAll(fixed_locations);
    }

    if (types != null)
    {
      types.clear();
      types.addAll(fixed_types);
    }
  }

  private static void getFixedStrings(ArrayList<String> names,
                                      ArrayList<String> locations,
                                      ArrayList<FAV_TYPES> types)
  {
    String dir, name;

    // The first fixed entry is always the primary external storage directory, typed FAV_INTCARD.
    dir = Environment.getExternalStorageDirectory().getAbsolutePath();

    name = StrF.st(R.string.navmenu_device_storage);

    names.add(name);

    locations.add(dir);

    types.add(FAV_TYPES.FAV_INTCARD);

    // Each volume other than the first adds a row whose name is HTML: the card or USB label plus a
    // small second line holding PathF.pointToName of the root, cut to 20 characters by
    // StrF.truncate.
    for (ExternalCard.ExDirItem item : ExternalCard.getDirList())
      if (!item.intCard)
      {
        dir = item.rootDir;

        if (dir != null)
        {
          name = item.usb ? StrF.st(R.string.navmenu_usb_drive) : StrF.st(R.string.navmenu_extsdcard);
          String name_extra = PathF.pointToName(dir);
          name_extra = StrF.truncate(name_extra, 20);
          name_extra = "<br><small>" + name_extra + "</small>";
          name += name_extra;
          names.add(name);
          locations.add(dir);
          types.add(item.usb ? FAV_TYPES.FAV_USB : FAV_TYPES.FAV_EXTCARD);
        }
      }
  }

  /**
   * pos indexes the expanded list, fixed entries first. An out-of-range pos gives null, and a
   * location that is not an existing directory shows an error box and also gives null.
   */
  public static String getLocation(AppCompatActivity act, int pos)
  {
    ArrayList<String> locations = new ArrayList<>();

    getFavStrings(null, locations, null, true);

    String path = pos < locations.size() ? locations.get(pos) : null;

    if (path != null && !(new File(path)).isDirectory())
    {
      String str = String.format(StrF.st(R.string.error_file_open), path);
      MessageBox.show(act, 0, StrF.st(R.string.error_title), str, 46);

      path = null;
    }

    return path;
  }

  /**
   * Both lists go through one editor, so they are stored by a single apply, which writes in the
   * background.
   */
  public static void saveFavStrings(ArrayList<String> names, ArrayList<String> locations) {

    SharedPreferences pref = SystemF.getSharedPref();

    SharedPreferences.Editor ed = pref.edit();

    SystemF.prefStringsSave(ed, "FavNames", names);

    SystemF.prefStringsSave(ed, "FavLocations", locations);

    ed.apply();
  }

  public void btncancel_clicked(View v)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public void btnhelp_clicked(View v)
  {
    Intent it = new Intent(this, Help.class);
    it.putExtra("helptopic", "favorites_add.html");
    startActivity(it);
  }

  public void btnok_clicked(View v)
  {
    EditText te_name = findViewById(R.id.favadd_name);
    String name = te_name.getText().toString();

    EditText te_location = findViewById(R.id.favadd_location);
    String location = te_location.getText().toString();

    SystemF.getSharedPref();

    ArrayList<String> alNames = new ArrayList<>();
    ArrayList<String> alLocations = new ArrayList<>();
    // Only the manual list is loaded, so favpos from the organizer indexes this same list.
    getFavStrings(alNames, alLocations, null, false);

    int pos = alNames.size(); // Insert into the last position by default.

    Intent it = getIntent(); // Called to edit an existing item

    // In edit mode the old entry at favpos is removed first and the new one goes back into that
    // slot; an out-of-range favpos removes nothing.
    if (it.getBooleanExtra("favreplace", false))
    {
      pos = it.getIntExtra("favpos", 0);

      if (pos >=0 && pos < alNames.size())
      {
        alNames.remove(pos);
        alLocations.remove(pos);
      }
    }

    // Delete existing item.
    int old_pos;
    // Every entry with the same name is removed, so names stay unique. Example: editing B at
    // position 1 of [A, B, C] into "C" gives [A, C], then [A], and pos 1 then inserts to give [A,
    // C].
    while ((old_pos=alNames.indexOf(name)) >= 0 && old_pos < alNames.size())
    {
      alNames.remove(old_pos);
      alLocations.remove(old_pos);
    }

    // Clamped because the removals above may have made the list shorter than pos.
    if (pos > alNames.size())
      pos = alNames.size();

    alNames.add(pos, name);     // Insert in any position.
    alLocations.add(pos, location);

    saveFavStrings(alNames, alLocations);

    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    SystemF.setTheme(this, 2);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_favorites_add);

    Intent it = getIntent();

    String name = it.getStringExtra("favname");
    EditText te_name = findViewById(R.id.favadd_name);
    // append is used rather than setText; a missing extra leaves the field empty.
    if (name != null)
      te_name.append(name);

    String location = it.getStringExtra("favloc");
    EditText te_location = findViewById(R.id.favadd_location);
    if (location != null)
      te_location.append(location);

    MixF.disableOkIfEmpty(this, R.id.favadd_location, R.id.btnok);
  }
}
