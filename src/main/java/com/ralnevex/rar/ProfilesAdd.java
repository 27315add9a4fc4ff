/*
 * Stores archiving option profiles in shared preferences and hosts a small dialog that asks for a
 * profile name. The sorted list of names is kept under "CProfNames", the default profile name
 * under "CProfDefault", and each option under a key "CP_<name>_<field>". Menu item ids and
 * LoadProfileById both use a profile's position in that stored list, so the two agree as long as
 * the list does not change between them. The dialog itself saves nothing: it returns the typed
 * name as "profname" and the set-default checkbox as "profdef".
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

public class ProfilesAdd extends AppCompatActivity {

  public static void saveProfNames(SharedPreferences.Editor edt,ArrayList<String> ProfNames)
  {
    SystemF.prefStringsSave(edt,"CProfNames",ProfNames);
  }

  public static ArrayList<String> readProfNames(SharedPreferences Pref)
  {
    return SystemF.prefStringsRead(Pref,"CProfNames");
  }

  public static void saveProfile(String ProfName,boolean SetDefault,GetArcNameActivity.ArchivingOptions options)
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    ArrayList<String> ProfNames=readProfNames(Pref);
    while (ProfNames.remove(ProfName)); // Remove existing profile name if present.
    ProfNames.add(ProfName);
    // Sorting fixes each profile's position. Saving "Daily" into ["Backup","Fast"] gives
    // ["Backup","Daily","Fast"], which makes Daily menu id 1.
    Collections.sort(ProfNames);
  
    SharedPreferences.Editor edt=Pref.edit();
    // Without SetDefault, the stored default is left as it was.
    if (SetDefault)
      edt.putString("CProfDefault", ProfName);
    saveProfNames(edt,ProfNames);

    edt.putInt("CP_"+ProfName+"_Format",options.arcFormat);
    edt.putBoolean("CP_"+ProfName+"_RAR4",options.rar4);
    edt.putBoolean("CP_"+ProfName+"_DelFiles",options.delFiles);
    edt.putBoolean("CP_"+ProfName+"_Solid",options.solid);
    edt.putInt("CP_"+ProfName+"_Method",options.compMethod);
    edt.putInt("CP_"+ProfName+"_DictSize",options.dictSize);
    edt.putInt("CP_"+ProfName+"_RecSize",options.recoverySize);
    edt.putLong("CP_"+ProfName+"_VolSize",options.volSize);
    edt.putBoolean("CP_"+ProfName+"_VolPause",options.volPause);
    edt.putInt("CP_"+ProfName+"_RecVolNum",options.recVolNum);
    edt.putBoolean("CP_"+ProfName+"_TestArc",options.testArchived);
    edt.putBoolean("CP_"+ProfName+"_SepArc",options.separateArc);
    edt.putBoolean("CP_"+ProfName+"_Blake2",options.blake2);
    edt.putBoolean("CP_"+ProfName+"_ShowTime",options.showTime);
    edt.putBoolean("CP_"+ProfName+"_GenName",options.genArcName);
    edt.putString("CP_"+ProfName+"_ArcMask",options.arcNameMask);
    edt.putString("CP_"+ProfName+"_CmtName",options.commentName);
    edt.putString("CP_"+ProfName+"_CmtText",options.commentText);
  
    // apply commits all these edits together and writes them to disk asynchronously.
    edt.apply();
  }

  public static void LoadProfile(SharedPreferences Pref,String ProfName,GetArcNameActivity.ArchivingOptions options)
  {
    // Any key that is not stored falls back to a default: method 3, mask "yyyymmddhhmmss", empty
    // comment strings, and 0 or false for the rest. An empty ProfName reads keys such as
    // "CP__Format", so where none exist every field takes its default.
    options.arcFormat=Pref.getInt("CP_"+ProfName+"_Format", 0);
    options.rar4=Pref.getBoolean("CP_"+ProfName+"_RAR4",false);
    options.delFiles=Pref.getBoolean("CP_"+ProfName+"_DelFiles",false);
    options.solid=Pref.getBoolean("CP_"+ProfName+"_Solid",false);
    options.compMethod=Pref.getInt("CP_"+ProfName+"_Method",3);
    options.dictSize=Pref.getInt("CP_"+ProfName+"_DictSize",0);
    options.recoverySize=Pref.getInt("CP_"+ProfName+"_RecSize",0);
    options.volSize=Pref.getLong("CP_"+ProfName+"_VolSize",0);
    options.volPause=Pref.getBoolean("CP_"+ProfName+"_VolPause",false);
    options.recVolNum=Pref.getInt("CP_"+ProfName+"_RecVolNum",0);
    options.testArchived=Pref.getBoolean("CP_"+ProfName+"_TestArc",false);
    options.separateArc=Pref.getBoolean("CP_"+ProfName+"_SepArc",false);
    options.blake2=Pref.getBoolean("CP_"+ProfName+"_Blake2",false);
    options.showTime=Pref.getBoolean("CP_"+ProfName+"_ShowTime",false);
    options.genArcName=Pref.getBoolean("CP_"+ProfName+"_GenName",false);
    options.arcNameMask=Pref.getString("CP_"+ProfName+"_ArcMask","yyyymmddhhmmss");
    options.commentName=Pref.getString("CP_"+ProfName+"_CmtName","");
    options.commentText=Pref.getString("CP_"+ProfName+"_CmtText","");
  }
  
  public static void LoadProfileById(int Id,GetArcNameActivity.ArchivingOptions options)
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    ArrayList<String> ProfNames=readProfNames(Pref);
    int CurId=0;
    // Walks the names in stored order, the same order FillProfileMenu numbers them in, so a menu
    // id maps back to its profile. A negative or too large Id falls through to defaults.
    for (String ProfName : ProfNames)
    {
      if (CurId==Id)
      {
        LoadProfile(Pref,ProfName,options);
        return;
      }
      CurId++;
    }
    LoadProfile(Pref,"",options); // Load defaults if we cannot find the real profile with such ID.
  }

  public static void loadDefaultProfile(GetArcNameActivity.ArchivingOptions options)
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    ArrayList<String> ProfNames=readProfNames(Pref);
    String DefaultProf=Pref.getString("CProfDefault","");
    // The default name only counts if it is still in the name list; a stale or empty CProfDefault
    // loads defaults.
    for (String Prof : ProfNames)
      if (Prof.equals(DefaultProf))
      {
        LoadProfile(Pref,Prof,options);
        return;
      }
    LoadProfile(Pref,"",options); // Load defaults.
  }

  public static void FillProfileMenu(Menu men)
  {
    SharedPreferences Pref=SystemF.getSharedPref();
    ArrayList<String> ProfNames=readProfNames(Pref);
    String DefaultProf=Pref.getString("CProfDefault","");
    int Id=0;
    // The default profile gets a filled circle and the others a hollow one, followed by a tab and
    // the name.
    for (String Prof : ProfNames)
    {
      String Bullet="\u25cb"; // Bullet 'o'.
      if (Prof.equals(DefaultProf))
        Bullet="\u25cf"; // Black bullet.
      men.add(Menu.NONE, Id, Menu.NONE, Bullet+"\t"+Prof);
      Id++;
    }
  }
  
  /**
   * Clears only the per-profile keys. The name list and CProfDefault are left for the caller to
   * update.
   */
  public static void DeleteProfileData(SharedPreferences.Editor edit,String ProfName)
  {
    edit.remove("CP_"+ProfName+"_Format");
    edit.remove("CP_"+ProfName+"_RAR4");
    edit.remove("CP_"+ProfName+"_DelFiles");
    edit.remove("CP_"+ProfName+"_Solid");
    edit.remove("CP_"+ProfName+"_Method");
    edit.remove("CP_"+ProfName+"_DictSize");
    edit.remove("CP_"+ProfName+"_Recovery");
    edit.remove("CP_"+ProfName+"_RecSize");
    edit.remove("CP_"+ProfName+"_VolSize");
    edit.remove("CP_"+ProfName+"_VolPause");
    edit.remove("CP_"+ProfName+"_RecVolNum");
    edit.remove("CP_"+ProfName+"_TestArc");
    edit.remove("CP_"+ProfName+"_SepArc");
    edit.remove("CP_"+ProfName+"_Blake2");
    edit.remove("CP_"+ProfName+"_ShowTime");
    edit.remove("CP_"+ProfName+"_GenName");
    edit.remove("CP_"+ProfName+"_ArcMask");
    edit.remove("CP_"+ProfName+"_CmtName");
    edit.remove("CP_"+ProfName+"_CmtText");
  }

  void fillAutocompleteList()
  {
    ArrayList<String> ProfNames=readProfNames(SystemF.getSharedPref());
    AutoCompleteTextView textView = (AutoCompleteTextView)findViewById(R.id.profadd_name);
    // Suggests the stored names, so choosing one makes the returned name match an existing
    // profile.
    ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, ProfNames);
    textView.setAdapter(adapter);
  }

  public void btnhelp_clicked(View view)
  {
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", "profiles_add.html");
    startActivity(intent);
  }

  public void btnok_clicked(View view)
  {
    EditText edName=(EditText)findViewById(R.id.profadd_name);
    CheckBox cbSetDefault=(CheckBox)findViewById(R.id.profadd_setdefault);
    
    Intent res=new Intent();
    // The name is returned exactly as typed, with no check for empty text.
    res.putExtra("profname", edName.getText().toString());
    res.putExtra("profdef", cbSetDefault.isChecked());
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
	// Applied before super.onCreate and setContentView, so the theme is in effect when the layout
	// is inflated.
	SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles_add);
    fillAutocompleteList();
  }

} // class ProfilesAdd
