/*
 * Shows a one-time notice about the external card's read-only status and dismisses it with an OK
 * result. The static show method checks a shared preference to see whether the notice is still
 * due. It then builds an HTML message and passes it to this activity as intent extras, along with
 * the title, preference key and help topic, and onCreate renders them. Two preferences work
 * together: the done flag that show checks, and the saved checkbox state that onCreate copies into
 * the done flag each time the notice appears.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OneTimeNotify extends AppCompatActivity
{
  enum MsgType { EXTERNAL_CARD }

  /**
   * Once true, show returns without starting the notice; onCreate and the checkbox both write it.
   */
  static final String KEY_DONE_EXT_CARD = "one_time_notify_done_extcard";
  /**
   * Holds the last checkbox choice and defaults to true, so an untouched box counts as "do not
   * show again".
   */
  static final String KEY_STATE_EXT_CARD = "one_time_notify_state_extcard";

  public static void show(Activity caller, MsgType type)
  {
    boolean toShow=false;

    String notifyId;
    String extCardPath;
    // Only EXTERNAL_CARD is handled and any other type returns at once; it also returns when no
    // card path is found, because the message names that path.
    if (type == MsgType.EXTERNAL_CARD)
    {
      notifyId = KEY_DONE_EXT_CARD;
      extCardPath = ExternalCard.getExtCardPath(true);
      if (extCardPath==null)
        return;
    }
    else
      return;

    SharedPreferences pref = SystemF.getSharedPref();

    if (!pref.getBoolean(notifyId, false))
      toShow=true;

    if (!toShow)
      return;

    Intent intent = new Intent(caller, OneTimeNotify.class);

    String notifyTitle="";
    String notifyMsg="";
    String helpTopic="";

    if (type == MsgType.EXTERNAL_CARD)
    {
      notifyTitle=StrF.st(R.string.extcard_title);
      // The card path goes into the first resource string as a bold, indented HTML paragraph,
      // which MixF.fromHtml renders in onCreate.
      notifyMsg= String.format(StrF.st(R.string.extcard_ro_info1),
                       "<p>&emsp;<b>"+extCardPath+"</b></p>")+" ";
      notifyMsg+=StrF.st(R.string.extcard_ro_info2);
      notifyMsg+="<br><br>";
      notifyMsg+=StrF.st(R.string.extcard_ro_info4)+" "+StrF.st(R.string.extcard_ro_info5);
      helpTopic="external_sdcard.html";
    }

    intent.putExtra("notifymsg", notifyMsg);
    intent.putExtra("notifytitle", notifyTitle);
    intent.putExtra("notifykey", notifyId);
    intent.putExtra("helptopic", helpTopic);

    // The caller can match request code 30 when the result arrives; btnok_clicked sets RESULT_OK.
    caller.startActivityForResult(intent, 30);
  }


  public void btnhelp_clicked(View v)
  {
    String helpTopic=getIntent().getStringExtra("helptopic");
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", helpTopic);
    startActivity(intent);
  }


  public void btnok_clicked(View v)
  {
    setResult(RESULT_OK);
    finish();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme has to be set before super.onCreate for it to apply to the layout inflated below.
    SystemF.setTheme(this, 3);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_one_time_notify);

    Intent intent = getIntent();

    setTitle(intent.getStringExtra("notifytitle"));

    String info=intent.getStringExtra("notifymsg");
    TextView tvInfo=(TextView)findViewById(R.id.onetimenotify_info);
    tvInfo.setText(MixF.fromHtml(info));

    SharedPreferences pref = SystemF.getSharedPref();

    boolean checked=pref.getBoolean(KEY_STATE_EXT_CARD, true);

    SharedPreferences.Editor editor=pref.edit();

    // The done flag is written from the saved state as soon as the notice is created, so one
    // display is enough to suppress later ones unless the user has unchecked the box.
    editor.putBoolean(KEY_DONE_EXT_CARD, checked);
    editor.apply();

    final CheckBox notAgain=(CheckBox)findViewById(R.id.onetimenotify_notshowagain);
    notAgain.setChecked(checked);

    notAgain.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        boolean ch=notAgain.isChecked();
        // Both keys are updated together, so the next show call and the next display of the
        // checkbox agree with the user's choice.
        editor.putBoolean(KEY_DONE_EXT_CARD, ch);
        editor.putBoolean(KEY_STATE_EXT_CARD, ch);
        editor.apply();
      }
    });
  }
}
