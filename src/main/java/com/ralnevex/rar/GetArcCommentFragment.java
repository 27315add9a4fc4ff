/*
 * Lets the user give an archive comment either as a file name, with a Browse button, or as typed
 * text, but not both at once. Two text watchers keep the sources exclusive: a non-empty field
 * disables the other field and its title. Initial values come from the host activity's shared
 * ArchivingOptions through setFromProfile. The browse picker is started with request code 3, and
 * its result is written back into the file name field. The fragment also sets the host's help
 * topic when it becomes visible.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GetArcCommentFragment extends Fragment
{
  GetArcNameActivity hostActivity;

  public GetArcCommentFragment()
  {
  }


  @Override public void onAttach(Context context)
  {
    super.onAttach(context);

    // The host is assumed to be a GetArcNameActivity, and onCreateView reads hostActivity.opt, so
    // it depends on this assignment having happened.
    if (context instanceof Activity)
      hostActivity = (GetArcNameActivity) context;
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View arcNameView = inflater.inflate(R.layout.fragment_getarcname_comment, container, false);

    GetArcNameActivity.ArchivingOptions opt = hostActivity.opt;

    final EditText cmtName = (EditText) arcNameView.findViewById(R.id.getarc_cmtfilename);
    final TextView cmtNameTitle = (TextView) arcNameView.findViewById(R.id.getarc_cmtfiletitle);
    final EditText cmtText = (EditText) arcNameView.findViewById(R.id.getarc_cmttext);
    final TextView cmtTextTitle = (TextView) arcNameView.findViewById(R.id.getarc_cmttexttitle);
    final Button browseName = (Button) arcNameView.findViewById(R.id.btnbrowse);

    cmtName.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      // The text field is enabled only while the name is empty. For example, typing "c.txt"
      // disables the text field and its title, and clearing the name enables them again.
      @Override public void afterTextChanged(Editable s)
      {
        cmtText.setEnabled(s.toString().isEmpty());
        cmtTextTitle.setEnabled(s.toString().isEmpty());
      }
    });
    cmtText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      // Unlike the name watcher, this one also disables the Browse button, so no file can be
      // picked while comment text is present.
      @Override public void afterTextChanged(Editable s)
      {
        cmtName.setEnabled(s.toString().isEmpty());
        cmtNameTitle.setEnabled(s.toString().isEmpty());
        browseName.setEnabled(s.toString().isEmpty());
      }
    });

    browseName.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view)
      {
        btnbrowse_clicked(view);
      }
    });

    // Filled after the watchers are attached, so a filled source disables the other one.
    setFromProfile(arcNameView, opt);

    return arcNameView;
  }


  public void btnbrowse_clicked(View p)
  {
    Intent browseIntent = new Intent(hostActivity, Browse.class);
    browseIntent.putExtra("browseflonly", false);
    browseIntent.putExtra("browsenofolderonly", true);
    browseIntent.putExtra("browsetitle", R.string.browse_for_comment);
    Editable cmtFileName = ((EditText) getView().findViewById(R.id.getarc_cmtfilename)).getText();
    // The picker opens in the folder of the name already typed; when that folder part is empty,
    // other start folders are tried.
    String filepath = PathF.removeNameFromPath(cmtFileName.toString());
    if (filepath.isEmpty())
    {
      filepath = null;
      // The fallback order is the scoped start directory when scoped storage applies, and then the
      // external storage root if that gives null.
      if (ExFile.isScoped())
        filepath = ExFile.getScopedStartDir();
      if (filepath == null)
        filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    browseIntent.putExtra("browsesrc", filepath);
    startActivityForResult(browseIntent, 3);
  }


  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    View arcNameView = getView();

    // Request code 3 matches the one used in btnbrowse_clicked; a cancelled pick leaves the field
    // unchanged.
    if (requestCode == 3 && resultCode == Activity.RESULT_OK)
    {
      String fpResult = data.getStringExtra("browseres");

      EditText fileName = (EditText) arcNameView.findViewById(R.id.getarc_cmtfilename);
      fileName.setText(fpResult);
      fileName.setSelection(fileName.getText().length()); // put cursor at the end
    }
  }


  @Override public void setMenuVisibility(boolean visible)
  {
    super.setMenuVisibility(visible);
    // hostActivity is checked for null because visibility can change before onAttach has run.
    if (visible)
      if (hostActivity != null)
        hostActivity.setHelpTopic("arcopt_comment.html");
  }


  /**
   * Static and driven only by the given view and options, so it can be reused to reload the page
   * from a profile.
   */
  public static void setFromProfile(View arcNameView, GetArcNameActivity.ArchivingOptions opt)
  {
    EditText cmtFileName = (EditText) arcNameView.findViewById(R.id.getarc_cmtfilename);
    cmtFileName.setText(opt.commentName);

    if (opt.commentName.isEmpty()) // Comment name and text are exclusive options.
    {
      // When a name is present the text field is not filled, so it stays empty and the name
      // watcher leaves it disabled.
      EditText cmtText = (EditText) arcNameView.findViewById(R.id.getarc_cmttext);
      cmtText.setText(opt.commentText);
    }
  }
}
