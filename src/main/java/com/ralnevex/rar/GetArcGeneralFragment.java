/*
 * Builds the general archiving page: it proposes an archive name from the selected source names,
 * keeps the format radio group, the name's extension and the shared ArchivingOptions in step, and
 * fills name autocompletion from archives already in the destination folder. Changing the format
 * writes arcFormat and rar4 into hostActivity.opt, asks the host to refresh its controls, and
 * rewrites the extension. The name field's own watcher does the reverse and switches the radio
 * button when a ".rar" or ".zip" ending is typed. Browse (request 3) and password (request 10)
 * results return through onActivityResult, which stores the password results on the host.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class GetArcGeneralFragment extends Fragment
{
  GetArcNameActivity hostActivity;
  /**
   * Index of the path last shown by the path-cycling button; it persists between clicks and starts
   * at 0.
   */
  private int arcNameType;
  private Toast arcNameTypeToast;
  String listDir; // Default browse folder and source for name autocompletion.

  public GetArcGeneralFragment()
  {
  }


  @Override public void onAttach(Context context)
  {
    super.onAttach(context);

    if (context instanceof Activity)
      hostActivity = (GetArcNameActivity) context;
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View arcNameView = inflater.inflate(R.layout.fragment_getarcname_general, container, false);

    Intent i = hostActivity.getIntent();
    // True only on first creation, so the note about using the card's home folder is not repeated
    // when the fragment is recreated.
    boolean fromHome = savedInstanceState == null;
    // Runs before setFromProfile, so the extension set here follows the layout's default radio
    // button and is replaced once the profile format is applied.
    setProposedArcName(arcNameView, i.getStringArrayExtra("selnames"), fromHome);

    GetArcNameActivity.ArchivingOptions opt = hostActivity.opt;
    setFromProfile(arcNameView, opt);

    RadioGroup rg = (RadioGroup) arcNameView.findViewById(R.id.getarc_format_group);
    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
      {
        // Both RAR and RAR4 map to arcFormat 0, and only ZIP maps to 1; rar4 distinguishes the two
        // RAR buttons.
        boolean rar = checkedId == R.id.getarc_format_rar || checkedId == R.id.getarc_format_rar4;
        GetArcNameActivity.ArchivingOptions opt = GetArcGeneralFragment.this.hostActivity.opt;
        opt.arcFormat = rar ? 0 : 1;
        opt.rar4 = checkedId == R.id.getarc_format_rar4;
        GetArcGeneralFragment.this.hostActivity.setControlState();
        setArcExt(arcNameView);
      }
    });

    Button browseBtn = (Button) arcNameView.findViewById(R.id.btnbrowse);
    browseBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view)
      {
        btnbrowse_clicked(view);
      }
    });

    Button setPswBtn = (Button) arcNameView.findViewById(R.id.getarc_setpsw);
    setPswBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view)
      {
        btnsetpsw_clicked(view);
      }
    });

    final EditText arcName = (EditText) arcNameView.findViewById(R.id.getarc_name);
    Button arcnamebtn = (Button) arcNameView.findViewById(R.id.getarc_arcnamebtn);
    arcnamebtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        String nameOnly = PathF.pointToName(arcName.getText().toString());
        btnarcname_clicked(arcNameView, nameOnly);
      }
    });

    // Sync the format radio button with the extension typed in the archive name.
    arcName.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable ed) {
        String arcName = ed.toString();
        RadioGroup formatGroup = (RadioGroup) arcNameView.findViewById(R.id.getarc_format_group);
        // The comparison is case-sensitive, and a ".rar" ending always selects plain RAR, never
        // RAR4. Checking a button fires the listener, which calls setArcExt; the setText there
        // re-enters this watcher, but the name then already matches the format, so it stops.
        if (formatGroup.getCheckedRadioButtonId() == R.id.getarc_format_zip)
        {
          if (arcName.endsWith(".rar"))
            formatGroup.check(R.id.getarc_format_rar);
        }
        else
        {
          if (arcName.endsWith(".zip"))
            formatGroup.check(R.id.getarc_format_zip);
        }
      }
    });

    listDir = i.getStringExtra("destpath");
    setArcNameAutocomplete(arcNameView, listDir);
    setNameSelection(arcNameView);

    return arcNameView;
  }


  public static void setFromProfile(View arcNameView, GetArcNameActivity.ArchivingOptions opt)
  {
    RadioGroup formatGroup = arcNameView.findViewById(R.id.getarc_format_group);
    // arcFormat 1 selects ZIP; any other value selects RAR or RAR4 according to opt.rar4.
    if (opt.arcFormat == 1)
      formatGroup.check(R.id.getarc_format_zip);
    else
      if (opt.rar4)
        formatGroup.check(R.id.getarc_format_rar4);
      else
        formatGroup.check(R.id.getarc_format_rar);

    CheckBox delFiles = arcNameView.findViewById(R.id.getarc_delfiles);
    delFiles.setChecked(opt.delFiles);
    
    CheckBox solid = arcNameView.findViewById(R.id.getarc_solid);
    solid.setChecked(opt.solid);

    setArcExt(arcNameView);
    setControlState(arcNameView, opt.arcFormat == 0);
  }


  public static void setControlState(View arcNameView, boolean rar)
  {
    // Solid archiving is the only control that is RAR-only here; it is disabled for ZIP.
    int[] ctrls = new int[] {
      R.id.getarc_solid
    };

    for (int ctrl : ctrls)
      arcNameView.findViewById(ctrl).setEnabled(rar);
  }


  // This button shows and then toggles different predefined archive paths.
  public void btnarcname_clicked(View p, String fileName)
  {
    String intSdPath = PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
    String intSdFilePath = intSdPath + fileName;
    // Insertion order sets the cycle order: the bare name for the current folder, then each
    // external location, then the internal storage root. A repeated path keeps its first position,
    // and its label is replaced by the later one.
    LinkedHashMap<String,String> pathToType = new LinkedHashMap<>();
    pathToType.put(fileName, StrF.st(R.string.arc_current_folder));
    List<ExternalCard.ExDirItem> extInCard = ExternalCard.getDirList();
    for (ExternalCard.ExDirItem di : extInCard)
    {
      // Internal cards and entries lacking either directory offer no external path.
      if (di.intCard || di.rootDir == null || di.fileDir == null)
        continue;
      boolean usbPath = di.usb;
      boolean anyRootFolder = ExternalCard.isEntireCardWritable() || usbPath;
      // Removable USB storage, or a card that is writable throughout, uses its root; otherwise the
      // app's own folder on the card is used.
      String extSdFilePath = anyRootFolder ? di.rootDir : di.fileDir;
      extSdFilePath = PathF.addEndSlash(extSdFilePath);
      extSdFilePath += fileName;
      int status = 0;
      if (usbPath)
        status = R.string.arc_extusb_root;
      else
        status = anyRootFolder ? R.string.arc_extsd_root : R.string.arc_extsd_home;
      pathToType.put(extSdFilePath, StrF.st(status));
    }
    pathToType.put(intSdFilePath, StrF.st(R.string.arc_intsd_root));

    // The index is incremented before use, so the first click shows entry 1. With no external
    // cards the map holds 2 entries and clicks alternate between the internal root path (1) and
    // the bare name (0).
    arcNameType++;
    arcNameType = arcNameType % pathToType.size();

    ArrayList<String> typeList = new ArrayList<>(pathToType.values());
    ArrayList<String> pathList = new ArrayList<>(pathToType.keySet());
    String status = typeList.get(arcNameType);
    String path = pathList.get(arcNameType);

    EditText arcName = (EditText) p.findViewById(R.id.getarc_name);
    arcName.setText("");
    arcName.append(path);

    // Replace any previous toast still on screen.
    if (arcNameTypeToast != null)
      arcNameTypeToast.cancel();
    // The toast names the kind of location that was picked, such as the current folder or the
    // external card root.
    arcNameTypeToast = Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT);
    arcNameTypeToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    arcNameTypeToast.show();
  }


  public void btnbrowse_clicked(View p)
  {
    Intent browseIntent = new Intent(hostActivity, Browse.class);
    browseIntent.putExtra("browseflonly", false);
    browseIntent.putExtra("browsetitle", R.string.browse_for_archive);
    String filepath = PathF.removeNameFromPath(((EditText) getView().findViewById(R.id.getarc_name)).getText().toString());
    // With no folder part in the typed name, browsing starts in the destination folder taken from
    // the intent.
    if (filepath.isEmpty())
      filepath = listDir;
    browseIntent.putExtra("browsesrc", filepath);
    String[] flt = new String[] {".rar", ".zip"};
    browseIntent.putExtra("browseflt", flt);
    startActivityForResult(browseIntent, 3);
  }


  public void btnsetpsw_clicked(View p)
  {
    Intent intent = new Intent(hostActivity, GetPassword.class);
    intent.putExtra("arcfmt", hostActivity.opt.arcFormat);
    intent.putExtra("cmdoptype", 1);
    intent.putExtra("pswtype", Def.UIPASSWORD_TYPE.UIPASSWORD_GLOBAL.ordinal());
    // The password is requested for the currently selected format as a global password, and the
    // result comes back with request code 10.
    startActivityForResult(intent, 10);
  }


  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    View arcNameView = getView();

    if (requestCode == 3 && resultCode == Activity.RESULT_OK)
    {
      String fpResult = data.getStringExtra("browseres");

      AutoCompleteTextView arcName = (AutoCompleteTextView) arcNameView.findViewById(R.id.getarc_name);
      if (fpResult.endsWith("/")) // We have selected the folder and not the full archive name.
        fpResult += PathF.pointToName(arcName.getText().toString()); // Preserving current arc name.
      arcName.setText(fpResult);
      arcName.setSelection(arcName.getText().length()); // put cursor at the end
    }

    // A cancelled password dialog clears pswCode but leaves any earlier pswResult in place.
    if (requestCode == 10)
      if (resultCode == Activity.RESULT_OK)
      {
        hostActivity.pswResult = data.getCharArrayExtra("respsw");
        hostActivity.pswCode = data.getStringExtra("resstr");
      }
      else
        hostActivity.pswCode = null;
  }


  @Override public void setMenuVisibility(boolean visible)
  {
    super.setMenuVisibility(visible);
    if (visible)
      if (hostActivity != null)
        hostActivity.setHelpTopic("arcopt_general.html");
  }


  // Select the file name part without the path and extension.
  static void selectNameOnly(EditText arcNameCtrl)
  {
    String arcName = arcNameCtrl.getText().toString();
    int extPos = arcName.lastIndexOf('.');
    // Without a dot, or with only a leading dot, the selection is left unchanged. For
    // "/sdcard/Docs/report.rar" it selects "report", from the name position up to the last dot.
    if (extPos > 0)
    {
      int nameStart = PathF.getNamePos(arcName);
      arcNameCtrl.setSelection(nameStart, extPos);
    }
  }


  void setNameSelection(View arcNameView)
  {
    final EditText arcName = (EditText) arcNameView.findViewById(R.id.getarc_name);

    // When selectNameOnly finds no extension, select-all stays as the fallback for a focused
    // field.
    arcName.setSelectAllOnFocus(true);

    arcName.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus)
          selectNameOnly(arcName);
      }
    });
  }


  private void setProposedArcName(View arcNameView, String[] srcnames, boolean fromHome)
  {
    // An empty selection leaves the name field as the layout defines it.
    if (srcnames.length == 0)
      return;

    EditText arcName = (EditText) arcNameView.findViewById(R.id.getarc_name);

    String arcname;

    // A single plain path yields its own name, and a folder gets a temporary extension.
    if (srcnames.length == 1 && !PathF.isWildcard(srcnames[0]))
    {
      arcname = PathF.pointToName(srcnames[0]);
      File f;
      f = new File(srcnames[0]);
      if (f.isDirectory())
        arcname += ".ext"; // Placeholder extension, replaced by setArcExt below.
    }
    else
    {
      // Several or wildcard names: use the name of their parent folder.
      arcname = PathF.pointToName(PathF.removeNameFromPath(srcnames[0]));
      if (arcname.isEmpty())
        arcname = "archive";
    }


    // When the source location is not writable, the name is placed under the external card's home
    // path, if there is one.
    if (!ExternalCard.isPathWritable(srcnames[0]))
    {
      String homePath = ExternalCard.getExtCardPath(true);
      if (homePath != null)
      {
        homePath = PathF.addEndSlash(homePath);
        arcname = homePath + arcname;
        if (fromHome)
          ExternalCard.homeUsedInfo(getActivity());
      }
    }

    arcName.setText(arcname);
    setArcExt(arcNameView);

    // Place cursor at the end.
    int len = arcName.getText().length();
    arcName.setSelection(len);
  }


  private static void setArcExt(View arcNameView)
  {
    RadioButton rbZIP = arcNameView.findViewById(R.id.getarc_format_zip);
    boolean zip = rbZIP.isChecked();
    String ext = zip ? "zip" : "rar";

    EditText arcName = (EditText) arcNameView.findViewById(R.id.getarc_name);
    // setText resets the selection, so the previous selection is saved and restored after the
    // extension change.
    int oselStart = arcName.getSelectionStart();
    int oselEnd = arcName.getSelectionEnd();
    String eaName = arcName.getText().toString();
    eaName = PathF.setExt(eaName, ext);
    arcName.setText(eaName);
    int len = eaName.length();
    // The restored selection is clamped to the new length. For example, a selection of 0..20 on a
    // text that is now 15 characters long becomes 0..15.
    int start = Math.min(len, oselStart);
    int end = Math.min(len, oselEnd);
    arcName.setSelection(start, end);
  }


  private void setArcNameAutocomplete(View arcNameView, String listDir)
  {
    ArrayList<String> list = new ArrayList<String>();
    File dir = new File(listDir);
    // listFiles returns null for a folder that is missing or unreadable, and the list is then left
    // empty.
    File[] fl = dir.listFiles();
    if (fl != null)
      for (File f : fl)
      {
        if (f.isDirectory())
          continue;
        String name = f.getName();
        // Locale.US makes matching of ".RAR" or ".Zip" independent of the device language; the
        // sort is case-sensitive.
        String namel = name.toLowerCase(Locale.US);
        if (namel.endsWith(".rar") || namel.endsWith(".zip"))
          list.add(name);
      }
    Collections.sort(list);
    AutoCompleteTextView arcName = (AutoCompleteTextView) arcNameView.findViewById(R.id.getarc_name);
    ArrayAdapter<String> arcnamesAdapter = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_dropdown_item_1line, list);
    arcName.setAdapter(arcnamesAdapter);
  }
}
