/*
 * Handles making a new folder in two steps. askNewFolder picks a free default name and opens this
 * activity for a result with request code 19. The activity lets the user edit the last name part
 * and returns the full path. createFileFolder makes a folder at a given path and reports failures
 * through MessageBox with request code 46.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NewFolder extends AppCompatActivity
{
	// Suggests an unused folder name and lets the user confirm or change it.
	// Requests elevated access first if the destination requires it.
	public static void askNewFolder(Activity activity,String destFolder)
	{
		if (Build.VERSION.SDK_INT>=21)
		{
			// From API 21, if ExFile.requireElevation returns a path, elevation is requested with
			// request code 33 and no dialog is shown.
			String target=ExFile.requireElevation(destFolder);
			if (target!=null)
			{
				ExFile.elevate(target,activity,33);
				return;
			}
		}

		String folderName=null;
		// With template T, tries T, T1 and so on up to T99. If T and T1 exist, T2 is chosen. If
		// all 100 exist, T99 is used anyway.
		for (int i=0;i<100;i++)
		{
			folderName =PathF.addEndSlash(destFolder)+StrF.st(R.string.new_folder_template)+((i==0) ? "":i);
			if (!new ExFile(folderName).exists())
				break;
		}

		Intent intent=new Intent(activity,NewFolder.class);
		intent.putExtra("foldername",folderName);
		activity.startActivityForResult(intent,19);
	}
	public void btncancel_clicked(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	public void btnok_clicked(View view)
	{
		EditText editFolder=(EditText)findViewById(R.id.getstring_string);
		String oldFolder=getIntent().getStringExtra("foldername");

		String newFolder=editFolder.getText().toString();
		// A plain name replaces the last part of the suggested path: suggested /a/T and typed x
		// give /a/x. A full path is returned as typed.
		if (!PathF.isFullPath(newFolder)) // User just wants to rename the folder.
			newFolder=PathF.addEndSlash(PathF.removeNameFromPath(oldFolder))+newFolder;

		Intent intent=new Intent();
		intent.putExtra("foldername",newFolder);
		setResult(RESULT_OK,intent);
		finish();
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemF.setTheme(this, 3);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_get_string);
		setTitle(R.string.new_folder_title);

		TextView nameView=(TextView)findViewById(R.id.getstring_info);
		nameView.setText(R.string.new_folder_name);


		EditText editFolder=(EditText)findViewById(R.id.getstring_string);
		// Only the last name part is shown, and it is preselected so typing replaces it.
		editFolder.append(PathF.pointToName(getIntent().getStringExtra("foldername")));
		editFolder.selectAll();

		MixF.disableOkIfEmpty(this,R.id.getstring_string,R.id.btnok);
	}
	// Creates the folder, showing an error if it already exists or cannot be created.
	static public void createFileFolder(AppCompatActivity activity,String mergedName)
	{
		ExFile folder=new ExFile(mergedName);
		String text;
		// An existing path and a failed mkdir both show an error; only a successful mkdir triggers
		// the media scan.
		if (folder.exists())
		{
			text=String.format(StrF.st(R.string.error_folder_exists),mergedName);
			MessageBox.show(activity,0,StrF.st(R.string.error_title),text,46);
		}
		else
			if (folder.mkdir())
				ScanMedia.scanMedia(new String[]{mergedName});
			else
			{
				text=String.format(StrF.st(R.string.error_folder_create),mergedName);
				MessageBox.show(activity,0,StrF.st(R.string.error_title),text,46);
			}
	}
}
