/*
 * Small independent helpers with no shared state: appending timestamped lines to a log file,
 * turning progress counts into percentages, enabling an OK button only while an edit field has
 * text, and parsing HTML on both old and new API levels.
 */
package com.ralnevex.rar;

import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MixF
{
	public static void log(String text)
	{
		// The log lives at the root of external storage; FileWriter opens it in append mode, so
		// earlier entries are kept.
		String fileName=PathF.addEndSlash(Environment.getExternalStorageDirectory().getAbsolutePath())+"rarlog.txt";
		SimpleDateFormat SDF=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		String strTime=SDF.format(calendar.getTime());

		// println adds the line separator after this "\r", so each entry ends with both.
		strTime+=": "+text+"\r";

		PrintWriter out=null;
		try {
			out=new PrintWriter(new BufferedWriter(new FileWriter(fileName,true)));
			out.println(strTime);

		} catch (IOException e) {
		} finally{
			// Closing also flushes the buffered writer; out stays null if the FileWriter could not
			// be opened.
			if (out!=null)
				out.close();
		}

		// Runs after every call, whether or not the write succeeded.
		ScanMedia.scanMedia(new String[]{fileName});
	}
	public static int toPercent(long complete,long total)
	{
		// Clamps overshoot: complete 150 of total 100 gives 100 here, while toPercentUnlim would
		// return 150.
		if (total < complete)
			return 100;
		return toPercentUnlim(complete,total);
	}
	public static int toPercentUnlim(long complete,long total)
	{
		if (total==0) // 'total' can be 0 if 'complete' equals to 0 and archive is too small.
			return 0;
		// Multiplies in long before dividing so small ratios keep precision: 1 of 3 gives 100/3 =
		// 33.
		return (int)(complete*100L/total);
	}
	static void disableOkIfEmpty(final AppCompatActivity activity,int strId,final int btnId)
	{
		EditText editText=(EditText)activity.findViewById(strId);
		final Button btnOk=(Button)activity.findViewById(btnId);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable st) {
				// The button state changes only when the text is edited; its initial state is left
				// as the layout sets it.
				btnOk.setEnabled(st.length()>0);
			}
			@Override
			public void beforeTextChanged(CharSequence st, int arg1, int arg2,int arg3) {}
			@Override
			public void onTextChanged(CharSequence st, int arg1, int arg2, int arg3) {}
		});
	}	
	public static Spanned fromHtml(String html)
	{
		// The flags overload exists from API 24; legacy mode keeps the older parsing behaviour.
		if (Build.VERSION.SDK_INT>=24)
			return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(html);
	}
}
