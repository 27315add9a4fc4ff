/*
 * Displays the properties of one archive and lets the user view and edit its comment. A caller
 * passes the archive name and an ArcInfo through showInfo, and onCreate fills the labels from it.
 * When the archive has a comment, onCreate asks BackgroundCommand to read it. Editing chains
 * activity results: request 27 returns edited text from InfoComment, which is written to a
 * temporary file and sent to BackgroundCommand as request 28. A successful write triggers request
 * 26 to reread the comment and refresh the text and button label.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

public class InfoArchive extends AppCompatActivity
{
  /**
   * Temporary comment files are named with this prefix, built on the one OpenExternalFile uses.
   */
  public static String TEMP_CMT_PREFIX=OpenExternalFile.TEMP_PREFIX+"cmtfile_";

  /**
   * Plain value holder, Serializable so it can travel in the intent bundle built by showInfo.
   */
  public static class ArcInfo implements Serializable {
    String format;
    String hostOS;
    String algoName;
    long unpSize;
    long packSize;
    long recoverySize;
    int fileCount;
    int dirCount;
    int dictSize;
    int unpVer;
    int sfxSize;
    int volumeNumber;
    int arcFormat;

    boolean volume;
    boolean solid;
    boolean comment;
    boolean passwords;
    boolean encHeaders; // Encrypted headers.
    boolean encrypted;
    boolean rar4;
  }

  ArcInfo arcInfo;

  @SuppressLint("RtlHardcoded")
  private void setInfo()
  {
    // Locale-aware integer formatter for the counts and sizes below.
    NumberFormat nf = NumberFormat.getIntegerInstance();

    {
      TextView tv = findViewById(R.id.info_arc_type);
      // The header is the format followed by whichever solid, volume and SFX labels apply, with
      // the volume number in parentheses only when it is nonzero.
      String typeHdr = arcInfo.format;
      if (arcInfo.solid)
        typeHdr += " "+StrF.st(R.string.info_solid);
      if (arcInfo.volume) {
        typeHdr += " "+StrF.st(R.string.info_volume);
        if (arcInfo.volumeNumber!=0)
          typeHdr += "("+String.format(StrF.st(R.string.info_volume_number), arcInfo.volumeNumber) + ")";
      }
      if (arcInfo.sfxSize>0)
        typeHdr += " "+StrF.st(R.string.info_sfx);
      tv.setText(typeHdr);
    }
    {
      TextView tv = findViewById(R.id.info_unp_version);

      String unpverStr;
      // unpVer is shown as unpVer/256 and unpVer%256 in US digits, so 1285 prints "5.5", and 0
      // shows as unknown.
      if (arcInfo.unpVer==0)
        unpverStr = StrF.st(R.string.unknown);
      else
        unpverStr = String.format(Locale.US, "%d.%d", arcInfo.unpVer / 256, arcInfo.unpVer % 256);
      if (!arcInfo.algoName.isEmpty())
        unpverStr += " / " + arcInfo.algoName;
      tv.setText(unpverStr);

      // In right-to-left layouts the version text is kept left-aligned.
      if (SystemF.isRTL())
        tv.setGravity(Gravity.LEFT);
    }

    TextView tvHostOS = findViewById(R.id.info_host_os);
    tvHostOS.setText(arcInfo.hostOS.isEmpty() ? StrF.st(R.string.unknown) : arcInfo.hostOS);

    TextView tvFileCount = findViewById(R.id.info_file_count);
    tvFileCount.setText(nf.format(arcInfo.fileCount));

    TextView tvFolderCount = findViewById(R.id.info_folder_count);
    tvFolderCount.setText(nf.format(arcInfo.dirCount));

    TextView tvTotalSize = findViewById(R.id.info_total_size);
    // A total size equal to this constant is shown as unknown instead of a number.
    tvTotalSize.setText(arcInfo.unpSize==0x7fffffff7fffffffL ? StrF.st(R.string.unknown) : nf.format(arcInfo.unpSize));

    TextView tvPackedSize = findViewById(R.id.info_packed_size);
    tvPackedSize.setText(nf.format(arcInfo.packSize));

    TextView tvRatio = findViewById(R.id.info_ratio);
    tvRatio.setText(MixF.toPercentUnlim(arcInfo.packSize, arcInfo.unpSize)+"%");

    TextView tvEnc = findViewById(R.id.info_encrypted_files);
    tvEnc.setText((arcInfo.encHeaders || arcInfo.encrypted) ? R.string.present : R.string.absent );

    View cntvDictSize = findViewById(R.id.info_dict_size);
    TextView tvDictSizeTitle = findViewById(R.id.info_dict_size_title);
    // A zero dictionary size hides the title. Otherwise dictSize is multiplied by 1024 as a long
    // so it cannot overflow int; 4096 becomes 4194304 before short formatting.
    if (arcInfo.dictSize==0)
      tvDictSizeTitle.setVisibility(View.GONE);
    else
      ((TextView)cntvDictSize).setText(StrF.getShortSize(arcInfo.dictSize*1024L));

    // Recovery size appears only for arcFormat 0: a positive size is formatted, a negative one
    // shows present and zero shows absent.
    if (arcInfo.arcFormat!=0)
      ((TextView)findViewById(R.id.info_recovery_size_title)).setVisibility(View.GONE);
    else
    {
      View cntvRecoverySize = findViewById(R.id.info_recovery_size);
      if (arcInfo.recoverySize>0)
        ((TextView)cntvRecoverySize).setText(StrF.getShortSize(arcInfo.recoverySize));
      else
        ((TextView)cntvRecoverySize).setText((arcInfo.recoverySize<0) ? R.string.present : R.string.absent);
    }

    // Comment editing stays enabled only for arcFormat 0 and 1.
    if (arcInfo.arcFormat!=0 && arcInfo.arcFormat!=1)
      ((Button)findViewById(R.id.info_comment_add)).setEnabled(false);
  }

  public static void showInfo(Activity activity, String arcName, ArcInfo arcInfo)
  {
    Intent intent = new Intent(activity, InfoArchive.class);

    intent.putExtra("arcname", arcName);
    Bundle bundle = new Bundle();
    bundle.putSerializable("arcinfo", arcInfo);
    intent.putExtras(bundle);

    activity.startActivity(intent);
  }

  /**
   * Writes the comment text to a new temporary file in the app's external files folder and returns
   * its absolute path. It returns null when that folder is unavailable or when writing fails,
   * showing a toast in the latter case. A byte-order mark is prepended unless the text is empty or
   * already starts with one.
   */
  public static String textToComment(String cmttext)
  {
    String tmpname = null;
    try {
      File extdir = App.ctx().getExternalFilesDir(null);
      if (extdir==null)
        return null;
      tmpname = OpenExternalFile.getTempName(extdir, TEMP_CMT_PREFIX);
      File tmpfile = new File(tmpname);
      PrintWriter tmpwriter = new PrintWriter(tmpfile);
      
      if (!cmttext.isEmpty() && cmttext.charAt(0)!=0xfeff)
        cmttext = '\ufeff' + cmttext;
      tmpwriter.print(cmttext);
      tmpwriter.close();
      tmpname = tmpfile.getAbsolutePath();
    }
    catch(IOException e) {
      Toast.makeText(App.ctx(), R.string.error_temp_file, Toast.LENGTH_LONG).show();
      return null;
    }
    return tmpname;
  }

  public void btnclose_clicked(View view)
  {
    setResult(RESULT_OK);
    finish();
  }

  public void btncmtadd_clicked(View view)
  {
    Intent intent = new Intent(this, InfoComment.class);
    TextView cmttv=findViewById(R.id.info_arc_comment_text);
    intent.putExtra("arccmt", cmttv.getText().toString());
    startActivityForResult(intent, 27);
  }
  public void btnhelp_clicked(View view)
  {
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", "info_archive.html");
    startActivity(intent);
  }

  /**
   * The comment is read by BackgroundCommand as cmdoptype 10, and its result arrives in
   * onActivityResult as request 26.
   */
  void getComment(String arcname)
  {
    RarJni.LibCmdData cmddata = new RarJni.LibCmdData();
    cmddata.arcName = arcname;
    Intent intent = new Intent(this, BackgroundCommand.class);
    intent.putExtra("cmdoptype", 10);
    intent.putExtra("cmddata", cmddata);
    startActivityForResult(intent, 26);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    switch(requestCode) {
      case 26: {
        if (resultCode == RESULT_OK) {
          String cmttext=intent.getStringExtra("arccmt");
          // A missing comment extra counts as empty, which labels the button Add instead of Edit.
          if (cmttext==null)
            cmttext="";
          Button btncmt=findViewById(R.id.info_comment_add);
          btncmt.setText(cmttext.isEmpty() ? R.string.btn_add : R.string.btn_edit);
          TextView cmttv=findViewById(R.id.info_arc_comment_text);
          cmttv.setText(cmttext);
        }
        break;
      }
      case 27: {
        if (resultCode == RESULT_OK) {
          String cmttext = intent.getStringExtra("arccmt");
          RarJni.LibCmdData cmddata = new RarJni.LibCmdData();
          cmddata.arcName=getIntent().getStringExtra("arcname");

          // InfoComment only returns RESULT_OK when the text changed, so the archive is rewritten
          // only then, and a null temp file path skips the write.
          cmddata.commentFile = textToComment(cmttext);
          if (cmddata.commentFile!=null) {
            Intent cmtIntent = new Intent(this, BackgroundCommand.class);
            cmtIntent.putExtra("cmdoptype", 11);
            cmtIntent.putExtra("cmddata", cmddata);
            startActivityForResult(cmtIntent, 28);
          }
        }
        break;
      }
      case 28: {
        if (resultCode==RESULT_OK) {
          // After a successful write the comment is read back from the archive, so the view shows
          // what was stored.
          getComment(getIntent().getStringExtra("arcname"));
        }
        break;
      }
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_archive);

    Intent intent = getIntent();
    String arcname = intent.getStringExtra("arcname");
    setTitle(PathF.pointToName(arcname));

    arcInfo = (ArcInfo)intent.getSerializableExtra("arcinfo");
    setInfo();
    // The comment is fetched only on a fresh start, not when the activity is recreated from saved
    // state.
    if (arcInfo.comment && savedInstanceState==null)
      getComment(arcname);
  }
}
