/*
 * Shows a titled list of buttons built from the launching intent's extras and returns the tapped
 * entry to the caller. The "strlist" extra gives one button per string. An optional "intlist"
 * gives a drawable resource id for the button at the same index, "popuptitle" sets an optional
 * header, and "helptopic" enables the help button. Buttons are created only once the layout has
 * been measured. A tap sets RESULT_OK with the button's text as "resstr" and its index as
 * "resint", then finishes.
 */
package com.ralnevex.rar;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

// User defined popup list.
public class PopupList extends AppCompatActivity {
  
  // Width of the list layout, set on first layout.
  int maxWidth=0;

  private void createItems()
  {
    Intent intent=getIntent();
    final ArrayList<String> StrList=intent.getStringArrayListExtra("strlist");
    // When present, intlist must hold at least as many entries as strlist, since each button reads
    // the id at its own index.
    ArrayList<Integer> IntList=intent.getIntegerArrayListExtra("intlist");
    LinearLayout llay=(LinearLayout)findViewById(R.id.popuplist_linearlayout);

    String Title=intent.getStringExtra("popuptitle");
    TextView ttext=(TextView)findViewById(R.id.popuplist_title);
    if (Title!=null)
    {
      ttext.setText(Title);
      // With a title, a divider is drawn before the first child and between children, which
      // separates the header from the first button.
      llay.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING|LinearLayout.SHOW_DIVIDER_MIDDLE);
    }
    else
      ttext.setVisibility(View.GONE);

    if (intent.getStringExtra("helptopic")==null)
      ((ImageButton)findViewById(R.id.btnhelp)).setVisibility(View.GONE);

    for (int I=0;I<StrList.size();I++)
    {
      final String Str=StrList.get(I);
      Button btn=new Button(this, null, android.R.attr.buttonStyleSmall);
      if (IntList!=null)
      {
        btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(IntList.get(I).intValue()), null, null, null);
        btn.setCompoundDrawablePadding(6);
      }

      // Use TypeArray to obtain the theme's selectableItemBackground
      // as background resource for list items.
      TypedArray a = obtainStyledAttributes(new int[] {
          android.R.attr.selectableItemBackground});
      Drawable ItemBg = a.getDrawable(0);
      a.recycle();
      btn.setBackgroundDrawable(ItemBg);
      btn.setText(Str);
	  btn.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.WRAP_CONTENT));
      btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

      // Small horizontal padding and no vertical padding for list items.
      int pad=(int)(4*getResources().getDisplayMetrics().density);
      // This is 4dp in pixels: at a density of 2.0 it gives 8 px on each side.
      btn.setPadding(pad, 0, pad, 0);
      // Text and index travel on the button as tags, so the shared click logic reads them from the
      // clicked view. For strlist ["Copy","Move"], tapping Move returns resstr "Move" and resint
      // 1.
      btn.setTag(R.id.tag_text, Str);
      btn.setTag(R.id.tag_id, I);
      llay.addView(btn);
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String ResStr=(String)v.getTag(R.id.tag_text);
          int ResInt=(Integer)v.getTag(R.id.tag_id);
          Intent resint=new Intent();
          resint.putExtra("resstr", ResStr);
          resint.putExtra("resint", ResInt);
          setResult(RESULT_OK, resint);
          finish();
        }
      });
    }
  }

  public void btnhelp_clicked(View view)
  {
    String HelpTopic=getIntent().getStringExtra("helptopic");
    Intent intent = new Intent(this, Help.class);
    intent.putExtra("helptopic", HelpTopic);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Called before super.onCreate and setContentView, so any theme it sets is in place before
	// views are inflated.
	SystemF.setTheme(this, 4);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_popup_list);

    final LinearLayout linearLayout=(LinearLayout)findViewById(R.id.popuplist_linearlayout);

    // linearLayout.getWidth() returns 0 here. So we use a global layout
    // listener to create items later, when this value will be already calculated.
    linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new 
        ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Adding buttons triggers further layout passes. Once a nonzero width is stored, those
        // passes no longer rebuild the list.
        if (maxWidth==0) // Create items while width is not stored yet.
        {
          maxWidth=linearLayout.getWidth();
          createItems();
        }
      }
    });
  }
}
