/*
 * Collects a password in a dialog-like activity and returns it to the caller as a char array
 * extra, together with option flags. onCreate builds the heading from the pswtype, fname and
 * arcname extras. It also restores the show-password and encrypt-names choices from shared
 * preferences and hides the controls that the cmdoptype and arcfmt extras rule out. The OK button,
 * or the keyboard's done action, reads the fields, saves the choices back to preferences and
 * finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and no data.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

public class GetPassword extends AppCompatActivity
{
  /**
   * Preference keys read by onCreate and written back by the click handlers.
   */
  private static final String KEY_SHOW_PASSWORD="ShowPassword";
  private static final String KEY_ENCRYPT_NAMES="EncryptNames";
  private static final String KEY_REMEMBER_MINUTES="PswRememberMinutes";

  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }
  public void btnhelp_clicked(View view)
  {
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", "get_password.html");
    startActivity(intent);
  }
  public void btnok_clicked(View view)
  {
    Intent intent = new Intent();

    EditText edtpsw=findViewById(R.id.getpsw_edit);

    int pswLen = edtpsw.length();
    char[] psw = new char[pswLen];
    edtpsw.getText().getChars(0, pswLen, psw, 0);
    if (psw.length>0 && psw[0]=='\ufeff')
      psw = Arrays.copyOfRange(psw, 1, psw.length);

    intent.putExtra("respsw", psw);

    boolean encrypt_names=((CheckBox)findViewById(R.id.getpsw_encnames)).isChecked();
    // The resstr extra is "YH" when the encrypt-names box is checked and "Y" otherwise.
    String res_str= encrypt_names ? "YH" : "Y";
    intent.putExtra("resstr", res_str);

    EditText edmm = findViewById(R.id.getpsw_minutes);
    // Text that is empty or not an integer leaves savemm at 0, and zero or negative values are
    // reset to 0 without touching the stored minutes. So "abc" and "-3" both give 0, while "15" is
    // both saved and used.
    int savemm=0;
    try {
      savemm = Integer.valueOf(edmm.getText().toString());
    }
    catch (NumberFormatException nfe) {
    }
    SharedPreferences.Editor prefed=SystemF.getSharedPref().edit();
    prefed.putBoolean(KEY_ENCRYPT_NAMES, encrypt_names);
    if (savemm>0)
      prefed.putInt(KEY_REMEMBER_MINUTES, savemm);
    else
      savemm=0;
    prefed.apply();

    // resrempsw is only added when the remember box is checked and a password was typed, and its
    // value may be 0.
    if (((CheckBox)findViewById(R.id.getpsw_remember)).isChecked() && pswLen>0)
      intent.putExtra("resrempsw", savemm);

    setResult(RESULT_OK, intent);
    finish();

    // The local array is cleared last, after setResult and finish have been given the intent that
    // carries it.
    Arrays.fill(psw, '\0');
  }

  public void btnshowpsw_clicked(View view)
  {
    CheckBox cb=(CheckBox)findViewById(R.id.getpsw_showpsw);
    EditText edtpsw=findViewById(R.id.getpsw_edit);
    // Changing the input type moves the cursor, so its position is read first and restored
    // afterwards.
    int pos = edtpsw.getSelectionStart();
    boolean show_psw=cb.isChecked();
    int new_inptype=show_psw ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                               InputType.TYPE_TEXT_VARIATION_PASSWORD;
    edtpsw.setInputType(InputType.TYPE_CLASS_TEXT | new_inptype);
    edtpsw.setSelection(pos);

    SharedPreferences.Editor prefed=SystemF.getSharedPref().edit();
    prefed.putBoolean(KEY_SHOW_PASSWORD, show_psw);
    prefed.apply();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SystemF.setTheme(this, 2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_password);

    Intent intent=getIntent();
    String title = StrF.st(R.string.get_password_hint)+"\r\n\r\n";

    // pswtype arrives as an enum ordinal and defaults to UIPASSWORD_FILE.
    int pswtypeint=intent.getIntExtra("pswtype", Def.UIPASSWORD_TYPE.UIPASSWORD_FILE.ordinal());
    Def.UIPASSWORD_TYPE pswtype = Def.UIPASSWORD_TYPE.values()[pswtypeint];
    String fname=intent.getStringExtra("fname");

    TextView txtinfo=findViewById(R.id.getpsw_info);

    switch(pswtype) {
      case UIPASSWORD_GLOBAL:
        txtinfo.setVisibility(View.GONE);
        break;
      case UIPASSWORD_FILE:
        // For a file password the heading gets the archive name, then ": " only when a file name
        // follows, then the formatted file name; with no archive name only the file part is added.
        String arcname=intent.getStringExtra("arcname");
        if (arcname!=null) {
          title += PathF.pointToName(arcname);
          if (!fname.isEmpty())
            title+=": ";
        }
        if (!fname.isEmpty())
          title += String.format(StrF.st(R.string.file_string), fname);
        break;
      case UIPASSWORD_ARCHIVE:
        title += String.format(StrF.st(R.string.archive_string), PathF.pointToName(fname));
        break;
    }

    txtinfo.setText(title);

    EditText edtpsw = findViewById(R.id.getpsw_edit);

    edtpsw.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);

    edtpsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
        // Done or unspecified editor actions act as the OK button, and isFinishing stops a
        // repeated action from submitting again once btnok_clicked has finished the activity.
        if (actionID == EditorInfo.IME_ACTION_DONE ||
            actionID == EditorInfo.IME_ACTION_UNSPECIFIED)
          if (!isFinishing()) { 
            btnok_clicked(findViewById(R.id.btnok));
            return true;
          }
        return false;
      }
    });

    CheckBox cbEn=findViewById(R.id.getpsw_encnames);

    int arcfmt=intent.getIntExtra("arcfmt", 0);
    int cmdoptype=intent.getIntExtra("cmdoptype", 2);
    // The encrypt-names box is hidden when cmdoptype is 2 or arcfmt is 1, and with the defaults it
    // is hidden when neither extra is sent.
    if (cmdoptype==2 || arcfmt==1)
      cbEn.setVisibility(View.GONE);

    SharedPreferences sp = SystemF.getSharedPref();
    if (sp.getBoolean(KEY_SHOW_PASSWORD, false)) {
      edtpsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      ((CheckBox)findViewById(R.id.getpsw_showpsw)).setChecked(true);
    }

    if (sp.getBoolean(KEY_ENCRYPT_NAMES, false))
      ((CheckBox)findViewById(R.id.getpsw_encnames)).setChecked(true);

    EditText edmm = findViewById(R.id.getpsw_minutes);
    // The remember-minutes field, its checkbox and its label appear only when cmdoptype is 2,
    // prefilled from preferences with 5 as the default.
    if (cmdoptype==2)
      edmm.setText(String.valueOf(sp.getInt(KEY_REMEMBER_MINUTES, 5)));
    else
    {
      edmm.setVisibility(View.GONE);
      findViewById(R.id.getpsw_remember).setVisibility(View.GONE);
      findViewById(R.id.getpsw_minutes_text).setVisibility(View.GONE);
    }
  }
}
