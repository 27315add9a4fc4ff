/*
 * Confirms and launches archive repair. askRepair collects the open archive (in archive view) or
 * the selected files and shows this activity with request 16; its buttons only return OK or
 * Cancel. doRepair rebuilds the same list and starts BackgroundCommand with operation type 6 and
 * request 17, writing next to the first file or to the external card when that folder is not
 * writable. getRepairedName finds the output by its "fixed." or "rebuilt." prefix.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CmdRepair extends AppCompatActivity
{
    static public void askRepair(Activity parent, FileListViewer fileView)
    {
        String sel[];
        if (fileView.arcMode)
        {
            sel=new String[1];
            sel[0]=fileView.getArcName();
        }
        else
        {
            // An empty selection is reported with a short message instead of opening the dialog.
            sel=fileView.getSelected(false);
        }

        if (sel.length==0)
        {
            Toast.makeText(parent, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(parent, CmdRepair.class);
        intent.putExtra("selnames", sel);
        parent.startActivityForResult(intent,16);
    }

    static public void doRepair(Activity parent, FileListViewer fileView)
    {
        RarJni.LibCmdData cmdData=new RarJni.LibCmdData();

        if (fileView.arcMode)
        {
            cmdData.fileNames=new String[1];
            cmdData.fileNames[0]=fileView.getArcName();
        }
        else
            cmdData.fileNames=fileView.getSelected(false);

        if (cmdData.fileNames.length==0)
            return;

        // Output for all files goes to the first file's folder.
        cmdData.destPath=PathF.removeNameFromPath(cmdData.fileNames[0]);

        // For names ending in .rev or .REV the folder is kept even when it is not writable; only
        // other files fall back to the card path.
        boolean isRev = cmdData.fileNames[0].endsWith(".rev") || cmdData.fileNames[0].endsWith(".REV");
        if (!isRev && !ExternalCard.isPathWritable(cmdData.destPath))
        {
            String cardPath=ExternalCard.getExtCardPath(true);
            if (cardPath!=null)
            {
                cmdData.destPath=cardPath;
                ExternalCard.homeUsedInfo(parent);
            }
        }

        Intent cmdIntent = new Intent(parent, BackgroundCommand.class);
        cmdIntent.putExtra("cmdoptype", 6);
        cmdIntent.putExtra("cmddata",cmdData);

        parent.startActivityForResult(cmdIntent,17);
    }

    /**
     * "/sd/a.rar" checks "/sd/fixed.a.rar", then "/sd/rebuilt.a.rar", returning the first that
     * exists or null if neither does.
     */
    static public String getRepairedName(String name)
    {
        String dir = PathF.removeNameFromPath(name);
        dir=PathF.addEndSlash(dir);
        String fileName=PathF.pointToName(name);
        String rb = dir+"fixed."+fileName;
        ExFile file=new ExFile(rb);
        if (file.exists())
            return rb;
        rb = dir+"rebuilt."+fileName;
        file=new ExFile(rb);
        if (file.exists())
            return rb;
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,3);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cmd_repair);

        String infoStr;

        String names[]=getIntent().getStringArrayExtra("selnames");

        if (names.length==1)
        {
            String fileName=names[0];
            // A lone lowercase .rev is shown under its .rar name, "a.rev" as "a.rar"; several
            // files are shown as a count.
            if (fileName.endsWith(".rev"))
                fileName=PathF.setExt(fileName,"rar");
            infoStr=String.format(StrF.st(R.string.ask_repair_single),fileName);
        }
        else
            infoStr=String.format(StrF.st(R.string.ask_repair_multiple),names.length);

        TextView text=(TextView) findViewById(R.id.cmdrepair_title);
        text.setText(infoStr);
    }

    public void btncancel_clicked(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void btnhelp_clicked(View v)
    {
        Intent hlpIntent = new Intent(this, Help.class);
        hlpIntent.putExtra("helptopic", "repair.html");
        startActivity(hlpIntent);
    }

    public void btnok_clicked(View v)
    {
        setResult(RESULT_OK);
        finish();
    }

}
