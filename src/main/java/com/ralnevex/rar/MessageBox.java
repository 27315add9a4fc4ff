/*
 * Shows a message as its own activity. The static show() packs type, title and text into an Intent
 * and starts MessageBox for a result. onCreate reads them back to pick a layout, set the title and
 * fill the text. The buttons answer with RESULT_OK for OK and Yes, or RESULT_CANCELED for No, so
 * the caller tells answers apart in onActivityResult by the request code it passed.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MessageBox extends AppCompatActivity
{
	public static void show(AppCompatActivity parent, int msgType, String msgTitle,
			String msgText, int requestCode)
	{
		Intent intent=new Intent(parent,MessageBox.class);

		intent.putExtra("msgtype",msgType);
		intent.putExtra("msgtitle",msgTitle);
		intent.putExtra("msgtext",msgText);

		parent.startActivityForResult(intent,requestCode);
	}

	public void btnno_clicked(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	public void btnok_clicked(View view)
	{
		setResult(RESULT_OK);
		finish();
	}
	public void btnyes_clicked(View view)
	{
		setResult(RESULT_OK);
		finish();
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		// Called before super.onCreate so that any theme it applies is in place before the layout
		// is inflated.
		SystemF.setTheme(this, 3);
		super.onCreate(savedInstanceState);

		Intent intent=getIntent();
		String msgText=intent.getStringExtra("msgtext");
		int msgType=intent.getIntExtra("msgtype",0);

		// Bit 0x40000000 of the message type requests the blinking warning text.
		boolean blinkText=(msgType&0x40000000)!=0;

		// Any type bits other than the blink flag select the No/Yes layout. For example,
		// 0x40000000 alone gives the OK layout with blinking text, and 0x40000001 gives No/Yes
		// with blinking.
		setContentView((msgType&~0x40000000)!=0 ? R.layout.activity_messagebox_noyes : R.layout.activity_messagebox_ok);
		setTitle(intent.getStringExtra("msgtitle"));

		TextView textView=(TextView)findViewById(R.id.messagebox_info);

		if (blinkText) // Bold red text blinking a few times.
		{
			textView.setTextColor(Color.RED);
			textView.setTypeface(null, Typeface.BOLD);
			Animation anim = new AlphaAnimation(1.0f, 0.5f);
			anim.setDuration(1000);
			anim.setRepeatMode(Animation.REVERSE);
			// With REVERSE and three repeats the animation runs four one-second passes (fade to
			// half, back, fade, back), ending at full opacity.
			anim.setRepeatCount(3);
			textView.startAnimation(anim);
		}

		textView.setText(msgText);
	}
}
