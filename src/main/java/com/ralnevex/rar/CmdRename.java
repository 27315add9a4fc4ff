/*
 * Asks for a new name for one selected file or archive item and applies it. askRename checks the
 * selection, format and storage permission, then starts this activity with request 22, passing the
 * archive name, full file path and folder flag. OK or the keyboard Done action calls acceptable,
 * which either starts an in-archive rename through BackgroundCommand or renames on disk; on
 * success the typed name is returned in "fname" with RESULT_OK. Replacing an existing file needs a
 * confirmation whose result (47) sets allowReplace and repeats the OK step.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class CmdRename extends AppCompatActivity
{
    /**
     * Set only by the replace confirmation and never reset, so later retries in this activity
     * replace without asking.
     */
    boolean allowReplace=false;

    /**
     * A relative new name is resolved against the old file's folder: "/sd/a.txt" with "b.txt"
     * gives "/sd/b.txt". Returns true when the rename was done or started, false to keep the
     * dialog open.
     */
    private boolean acceptable(String fileName,String newName)
    {
        String path = newName;
        if (!PathF.isFullPath(newName))
            path = PathF.addEndSlash(PathF.removeNameFromPath(fileName))+newName;

        String arcName = getIntent().getStringExtra("arcname");

        // Archive mode: rejects names containing \ / * ? ", rejects a path already listed in
        // App.arcList, then starts operation type 9 with [old, new] as the file pair and reports
        // success without waiting for it.
        if (arcName!=null && !arcName.isEmpty())
        {
            App app=App.ctx();

            for (int I=0;I<newName.length();I++)
            {
                if ("\\/*?\"".indexOf(newName.charAt(I))!=-1)
                {
                    String msg=String.format(StrF.st(R.string.error_invalid_name),newName);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            if (app.arcList!=null)
            {
                for (ListItem item:app.arcList)
                {
                    if (item.name.equals(path))
                    {
                        String msg = String.format(StrF.st(R.string.error_item_exists), path);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }

            String fileNames[]=new String[2];
            fileNames[0]=fileName;
            fileNames[1]=path;

            RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
            cmdData.fileNames=fileNames;
            cmdData.arcName=arcName;

            Intent intent = new Intent(this, BackgroundCommand.class);
            intent.putExtra("cmdoptype", 9);
            intent.putExtra("cmddata", cmdData);
            startActivityForResult(intent, 23);

            return true;
        }

        // An unchanged name needs no work but still closes the dialog as a success.
        if (fileName.equals(path))
            return true;

        ExFile src=new ExFile(fileName);
        boolean samePath=fileName.equalsIgnoreCase(path);

        if (samePath) // For case rename like parent->PARENT.
        {
            // Uses the first free name among ".tmp1" to ".tmp99"; if the move fails, src stays the
            // original file and the rename below still tries.
            for (int I=1;I<100;I++)
            {
                String tmpName=fileName+".tmp"+I;
                ExFile tmp=new ExFile(tmpName);
                if (!tmp.exists())
                {
                    if (src.renameTo(tmp))
                    {
                        src=tmp;
                    }
                    break;
                }
            }
        }

        ExFile dst=new ExFile(path);
        // An existing target is deleted only after the user confirms. The confirmation result (47)
        // sets allowReplace and retries. After a case-only move to the temp name, an existing
        // target is another file, and the file goes back to its name while the user is asked.
        if (dst.exists() && (!samePath || !src.equals(new ExFile(fileName))))
        {
            if (!allowReplace)
            {
                if (samePath)
                    src.renameTo(new ExFile(fileName));
                String msg = String.format(StrF.st(R.string.rename_replace_existing), path);
                MessageBox.show(this, 1, StrF.st(R.string.ask_replace_title), msg, 47);
                return false;
            }
            // The delete result is not checked; if it fails, the renameTo below fails and shows
            // the error box.
            dst.delete();
        }

        if (src.exists())
        {
            if (!src.renameTo(dst))
            {
                String msg = String.format(StrF.st(R.string.error_file_rename), fileName, path);
                MessageBox.show(this, 0, StrF.st(R.string.error_title), msg, 46);
                return false;
            }

            // Both the old and the new path are passed so the media index can drop one and add the
            // other.
            ScanMedia.scanMedia(new String[]{fileName,path});
        }

        return true;
    }

    public static void askRename(AppCompatActivity parent, FileListViewer fileView)
    {
        String sel[]=fileView.getSelected(false);
        // Only a single selection can be renamed; anything else returns silently.
        if (sel.length!=1)
            return;

        if (fileView.arcMode)
        {
            // Renaming inside archives is allowed only for RAR and ZIP formats.
            if (fileView.arcInfo.arcFormat!=0 && fileView.arcInfo.arcFormat!=1)
            {
                MessageBox.show(parent, 0, StrF.st(R.string.warning),
                        StrF.st(R.string.error_rar_zip_only), 46);
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 21)
        {
            // On API 21 and later the path checked for write access is the archive in archive
            // mode, otherwise the file itself; if access must be granted first, the rename is
            // abandoned and the user has to start it again.
            String path=fileView.arcMode?fileView.getArcName():sel[0];
            String elevate=ExFile.requireElevation(path);
            if (elevate!=null)
            {
                ExFile.elevate(elevate, parent, 34);
                return;
            }
        }

        Intent intent = new Intent(parent, CmdRename.class);

        intent.putExtra("arcname", fileView.getArcName());
        intent.putExtra("fname", sel[0]);

        ListItem item = fileView.getSingleSelected();

        // The folder flag decides in onCreate whether the cursor skips the extension.
        intent.putExtra("dir", item!=null && item.dir);

        parent.startActivityForResult(intent, 22);
    }

    public void btncancel_clicked(View v)
    {
        finish();
        setResult(RESULT_CANCELED);
    }

    public void btnok_clicked(View v)
    {
        EditText string = (EditText) findViewById(R.id.getstring_string);

        // fname holds the full path given by askRename, while the result carries only the name as
        // typed.
        String oldName = getIntent().getStringExtra("fname");
        String newName = string.getText().toString();

        if (acceptable(oldName,newName))
        {
            Intent intent = new Intent();
            intent.putExtra("fname", newName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode==47 && resultCode==RESULT_OK)
        {
            allowReplace=true;
            btnok_clicked(findViewById(R.id.btnok)); // Try again.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,3);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_string);
        setTitle(R.string.rename_title);

        // Only the name part is shown and edited.
        String fileName=PathF.pointToName(getIntent().getStringExtra("fname"));

        String infoText=String.format(StrF.st(R.string.rename_info),fileName);

        ((TextView) findViewById(R.id.getstring_info)).setText(infoText);

        EditText string = (EditText) findViewById(R.id.getstring_string);
        string.append(fileName);

        if (!getIntent().getBooleanExtra("dir",false))
        {
            String fullText=string.getText().toString();
            // The cursor goes before the last dot so typing keeps the extension: "photo.jpg" puts
            // it at 5; dotPos>0 leaves names like ".nomedia" with the cursor at the end.
            int dotPos=fullText.lastIndexOf('.');
            if (dotPos>0)
                string.setSelection(dotPos);
        }

        MixF.disableOkIfEmpty(this,R.id.getstring_string,R.id.btnok);

        string.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Done or a hardware Enter (IME_NULL) acts as OK; the isFinishing check stops a
                // second submit after a successful one has already called finish.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && !isFinishing()) {
                    btnok_clicked(findViewById(R.id.btnok));
                    return true;
                }
                return false;
            }
        });
    }
}
