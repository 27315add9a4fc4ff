/*
 * Builds extraction commands and starts them in BackgroundCommand. getExtrOpt checks the
 * selection, proposes a destination through proposeDestPath and opens GetExtrOptActivity with
 * request 2. doOptExtract turns that activity's result Intent (or no Intent) into a
 * RarJni.LibCmdData and starts the command. doContextExtract skips the dialog and fills options
 * from saved settings. When no archive name is given, selected files and folders are expanded into
 * a list of archives with later volumes dropped, so each multivolume set is opened once from its
 * first volume.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CmdExtract {
    /**
     * Result of proposeDestPath: path is the proposed target ("" when all 100 tries were taken),
     * curDir the folder of the source, appendName the name part derived from the source, defPath
     * the default extraction folder if it replaced the source folder, otherwise null.
     */
    public static class DestPathInfo {
        String path;
        String curDir;
        String appendName;
        String defPath;
    };

    /**
     * Matches later volumes only: .partN.rar and .partN.rev unless N is 1 with optional leading
     * zeros ("a.part2.rar" and "a.part10.rar" match, "a.part01.rar" does not), any .rNN or .RNN
     * volume, and .7z.N except .7z.1 or .7z.001.
     */
    private static boolean isNonFirstVolume(String curName)
    {
        return (curName.matches(".*\\.part\\d*\\.rar$") && !curName.matches(".*\\.part0*1\\.rar$")) ||
               (curName.matches(".*\\.part\\d*\\.rev$") && !curName.matches(".*\\.part0*1\\.rev$")) ||
               curName.matches(".*\\.[rR]\\d\\d$") ||
               (curName.matches(".*\\.7z\\.\\d*$") && !curName.matches(".*\\.7z\\.0*1$"));
    }

    /**
     * Folders are expanded recursively; directly selected files are kept unless they are later
     * volumes, but a lone selected file is kept regardless.
     */
    private static String[] prepareArcList(boolean usingExplorer, String[] files)
    {
        ArrayList<String> arcList = new ArrayList<String>();
        for (String curName : files)
        {
            File curFile = new File(curName);
            if (curFile.isDirectory())
                getDirFiles(usingExplorer, curFile, arcList);
            else
            {
                if (files.length==1 || !isNonFirstVolume(curName))
                    arcList.add(curName);
            }
        }

        // If filtering left nothing, the first entry is kept so the command still gets an archive
        // to open; selecting "a.part2.rar" and "a.part3.rar" yields ["a.part2.rar"].
        if (arcList.isEmpty() && files.length>0 && !new File(files[0]).isDirectory())
            arcList.add(files[0]);
        return arcList.toArray(new String[arcList.size()]);
    }
    /**
     * Walks root recursively, adding archive names that are not later volumes; a null listFiles
     * result (unreadable folder) adds nothing.
     */
    private static void getDirFiles(boolean usingExplorer, File root,ArrayList<String> arcList)
    {
        File[] files = root.listFiles();
        if (files != null)
        {
            for (File curFile : files)
            {
                // A directory that SystemF.isSymlink reports as a link is treated like a file and
                // not descended into, so a link cycle cannot recurse forever.
                if (!curFile.isDirectory() || SystemF.isSymlink(curFile))
                {
                    String curName = curFile.getAbsolutePath();
                    // && binds tighter than ||, so .rev files are accepted only when usingExplorer
                    // is true.
                    if ((PathF.isArcName(curName) || usingExplorer && PathF.cmpExt(curName,"rev")) &&
                            !isNonFirstVolume(curName))
                        arcList.add(curName);
                }
                else
                    getDirFiles(usingExplorer, curFile, arcList);
            }
        }
    }

    /**
     * A null data Intent selects the no-options path: operation type 3 and request 6, with the
     * LibCmdData option fields left unset; otherwise type 2 and request 5 with options read from
     * the Intent.
     */
    public static void doOptExtract(Activity parent, String arcName, String arcPath, String[] fileNames, Intent data)
    {
        boolean usingDialog = (data==null);

        // The empty-selection message is shown only on the no-options path; with options present
        // an empty list goes on to the command.
        if (fileNames.length==0 && usingDialog && arcName.isEmpty())
        {
            Toast.makeText(parent,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
            return;
        }

        RarJni.LibCmdData cmdData=new RarJni.LibCmdData();

        cmdData.arcName=arcName;
        cmdData.arcPath=arcPath;
        cmdData.fileNames=fileNames;

        if (arcName.isEmpty())
            cmdData.fileNames = prepareArcList(usingDialog,fileNames);

        if (!usingDialog)
        {
            cmdData.destPath=data.getStringExtra("destpath");
            // The overwrite default is the character '?' passed as its int code.
            cmdData.overwriteMode=data.getIntExtra("ovrmode", '?');
            cmdData.keepBroken=data.getBooleanExtra("keepbrk", false);
            cmdData.noPath=data.getBooleanExtra("nopath", false);
            cmdData.arcToSubfolders=data.getBooleanExtra("arctosubf", false);
            cmdData.displayExtracted=data.getBooleanExtra("dispextr", false);
        }

        Intent cmdIntent = new Intent(parent, BackgroundCommand.class);
        cmdIntent.putExtra("cmdoptype", usingDialog ? 3 : 2);
        cmdIntent.putExtra("cmddata",cmdData);
        parent.startActivityForResult(cmdIntent,usingDialog ? 6:5);
    }

    /**
     * Saved settings are read first and then overwritten, so the names, destination and the '?'
     * overwrite mode given here always win over stored values.
     */
    public static void doContextExtract(Activity parent, String arcName, String arcPath, String[] fileNames, String destPath)
    {
        RarJni.LibCmdData cmdData = new RarJni.LibCmdData();

        GetExtrOptActivity.readSavedSettings(cmdData);

        cmdData.arcName = arcName;
        cmdData.arcPath = arcPath;
        cmdData.fileNames = fileNames;
        cmdData.destPath = destPath;
        cmdData.overwriteMode = '?';

        Intent cmdIntent = new Intent(parent, BackgroundCommand.class);
        cmdIntent.putExtra("cmdoptype", 2);
        cmdIntent.putExtra("cmddata", cmdData);
        parent.startActivityForResult(cmdIntent, 5);
    }

    /**
     * The source path comes from the archive name, a single selected item, or for several files a
     * fake path "folder/folderName" so the folder's own name is used; "/sd/pics/a.rar" plus
     * "/sd/pics/b.rar" gives "/sd/pics/pics".
     */
    public static DestPathInfo proposeDestPath(Activity parent,String arcName,String fileNames[],boolean avoidCard,boolean appendName)
    {
        DestPathInfo info=new DestPathInfo();

        boolean nameInfile = true;
        String src = arcName;
        if (src.isEmpty())
        {
            if (fileNames.length == 1)
            {
                String name = fileNames[0];
                nameInfile = !(new File(name).isDirectory());
                src = name;
            }
            else if (fileNames.length > 1)
            {
                nameInfile = true;
                String dir = PathF.removeNameFromPath(fileNames[0]);
                dir = PathF.addEndSlash(dir) + PathF.pointToName(dir);
                src = dir;
            }
        }
        info.curDir=PathF.removeNameFromPath(src);

        SharedPreferences prefs = SystemF.getSharedPref();
        String defExtrFolder = prefs.getString("prefs_def_extr_folder", SettingsActivity.getInitExtrFolder());
        if (!defExtrFolder.isEmpty())
        {
            String extrMode = prefs.getString("prefs_def_extr_mode", "");
            File extDir = App.ctx().getExternalFilesDir(null);
            // Parsed as Always || (Temp && source under the app's external files dir); the extDir
            // null test comes first, so startsWith is never reached with a null extDir.
            if (extrMode.equals("Always") || (extDir != null && extrMode.equals("Temp")) && src.startsWith(extDir.getAbsolutePath()) && extDir != null)
            {
                src = PathF.addEndSlash(defExtrFolder) + PathF.pointToName(src);
                info.defPath = defExtrFolder;
            }
        }

        if (avoidCard)
        {
            if (!ExternalCard.isPathWritable(src))
            {
                String cardPath = ExternalCard.getExtCardPath(true);
                if (cardPath != null)
                {
                    src = PathF.addEndSlash(cardPath) + PathF.pointToName(src);
                    ExternalCard.homeUsedInfo(parent);
                }
            }
        }

        String dest = "";
        // Each pass strips the extension for files, then a trailing ".partN", then ".tar":
        // "/sd/a.part1.rar" becomes "/sd/a", "/sd/b.tar.gz" becomes "/sd/b". Retries append "~1",
        // "~2" and so on until the path is free or already a folder; an existing folder is reused,
        // an existing file is skipped.
        for (int retry = 0; retry < 100; retry++)
        {
            String path = src;
            if (nameInfile)
                path = PathF.setExt(path, null);
            // Case-sensitive, so ".PART1" stays in the name.
            path = path.replaceFirst("\\.part\\d*$", "");
            if (path.endsWith(".tar"))
                path = PathF.setExt(path, null);
            info.appendName=PathF.pointToName(path);

            if (!appendName)
                path = PathF.removeNameFromPath(path);
            if (retry > 0)
                path += "~" + retry;
            ExFile file = new ExFile(path);
            if (!file.exists() || file.isDirectory())
            {
                dest = path;
                break;
            }
        }
        info.path=dest;
        return info;
    }

    /**
     * Rejects an empty selection and a single plain file that neither PathF.isArcName nor
     * ContextMenu.isArchive accepts, then opens the options dialog.
     */
    public static void getExtrOpt(Activity parent,String arcName,String fileNames[])
    {
        if (fileNames.length==0)
        {
            Toast.makeText(parent, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (fileNames.length==1 && arcName.isEmpty())
        {
            String name = fileNames[0];
            if (!(new File(name)).isDirectory() && !PathF.isArcName(name) && !ContextMenu.isArchive(name))
            {
                String msg = String.format(StrF.st(R.string.error_bad_archive), name);
                Toast.makeText(parent,msg,Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent(parent, GetExtrOptActivity.class);

        intent.putExtra("arcname", arcName);

        DestPathInfo info;

        // avoidCard is true, so an unwritable proposed location is moved to the external card path
        // when one is available.
        info=proposeDestPath(parent,arcName,fileNames,true, SystemF.getSharedPref().getBoolean("prefs_extr_folder_append_name",true));

        intent.putExtra("destpath", info.path);
        intent.putExtra("curdir", info.curDir);
        intent.putExtra("appendname", info.appendName);

        // singlearc is true when an archive name is given or exactly one non-folder file is
        // selected.
        boolean singleArc=!arcName.isEmpty();
        if (fileNames.length==1 && !(new File(fileNames[0])).isDirectory())
           singleArc=true;
        intent.putExtra("singlearc",singleArc);

        parent.startActivityForResult(intent, 2);
    }
}
