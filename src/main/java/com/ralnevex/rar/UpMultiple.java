package com.ralnevex.rar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

// Lets the user pick one of the folders in the current path or archive path.
public class UpMultiple extends AppCompatActivity
{
  /**
   * Zero means the layout has not been measured; it also keeps the buttons from being built again
   * on later layout passes.
   */
  int maxWidth=0;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);

    // Set up the user interface.
    setContentView(R.layout.activity_up_multiple);

    final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.upmult_linearlayout);

    // This is needed to get correct linearLayout.getWidth() value.
    linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        // Global layout fires many times; only the first pass with a known width builds the
        // buttons.
        if (maxWidth==0)
        {
          // Buttons are created once the layout width is known,
          // so we can wrap them to new rows.
          maxWidth=linearLayout.getWidth();
          createButtons();
        }
      }
    });
  }
  
  
  private Button createButton(String arcName,String path,String text,ArrayList<Button> buttonList)
  {
    Button button=(Button)View.inflate(this, R.layout.up_multiple_button, null);
    button.setText(text);
    buttonList.add(button);
    button.setTag(R.id.tag_arcname, arcName);
    button.setTag(R.id.tag_path, path);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String arcname=(String)v.getTag(R.id.tag_arcname);
        String path=(String)v.getTag(R.id.tag_path);
        
        Intent intent=new Intent();
        intent.putExtra("arcname", arcname);
        intent.putExtra("foldername", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
    return button;
  }
  
  
  private void addButtons(LinearLayout linearLayout,ArrayList<Button> buttonList)
  {
    linearLayout.removeAllViews();
    
    LinearLayout rowLayout=new LinearLayout(this);
    rowLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
    int width=0;
    for (Button btn : buttonList)
    {
      // Measuring with unspecified size gives the button's natural width before it is attached to
      // a row.
      btn.measure(0, 0);
      int btnWidth=btn.getMeasuredWidth();
      // A button wider than maxWidth still goes on its own row; the first button can leave an
      // empty first row if it alone is too wide.
      if (width+btnWidth>=maxWidth) // Need to display this button on new line.
      {
        linearLayout.addView(rowLayout);
        rowLayout=new LinearLayout(this);
        rowLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        rowLayout.addView(btn);
        width=btnWidth;
      }
      else
      {
        rowLayout.addView(btn);
        width+=btnWidth;
      }
    }
    linearLayout.addView(rowLayout);
  }
  
  
  private void createButtons()
  {
    Intent intent = getIntent();
    String dirName=intent.getStringExtra("foldername");

    // Create the buttons and add them to linear layout.
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.upmult_linearlayout);
    ArrayList<Button> buttonList=new ArrayList<>();

    // Add root folder button.
    Button rootButton=createButton(null,"/","/",buttonList);
    // Under scoped storage the root and any folder without a known storage root can be shown but
    // not opened.
    if (ExFile.isScoped())
      rootButton.setEnabled(false);
    
    int itemStart=0;

    if (dirName.startsWith("/")) // Start at 1 to ignore starting slash.
      itemStart=1;

    while (itemStart<dirName.length()) // Add a button for every element of the path.
    {
      int slashPos=dirName.indexOf('/',itemStart);
      if (slashPos==-1)
        slashPos=dirName.length();
      // Each button gets the path up to and including its own element, for example
      // "/sdcard/Download" for "Download".
      String path=dirName.substring(0,slashPos);
      Button btn=createButton(null,path,dirName.substring(itemStart,slashPos),buttonList);
      if (ExFile.isScoped() && ExternalCard.getRootDirByPath(path)==null)
        btn.setEnabled(false);
      // slashPos was already replaced by the length, so this check never breaks; the loop ends
      // through the while condition.
      if (slashPos==-1)
        break;
      itemStart=slashPos+1;
    }
    
    String arcName=intent.getStringExtra("arcname");
    if (arcName!=null)
    {
      // An empty path with the archive name opens the archive root.
      Button btn=createButton(arcName,"",PathF.pointToName(arcName),buttonList);
      btn.setTextColor(SystemF.isLightTheme()?0xff283593:0xffC5CAE9);

      itemStart=0;
      String arcDir=intent.getStringExtra("arcdir");
      // arcdir must be present whenever arcname is given, or this call throws.
      if (arcDir.startsWith("/")) // Start at 1 to ignore starting slash.
        itemStart=1;
      while (itemStart<arcDir.length()) // Add a button for every element of the archive path.
      {
        int slashPos=arcDir.indexOf('/',itemStart);
        if (slashPos==-1)
          slashPos=arcDir.length();
        String folderName=arcDir.substring(itemStart,slashPos);
        btn=createButton(arcName,arcDir.substring(0,slashPos),folderName,buttonList);
        if (slashPos==-1)
          break;
        itemStart=slashPos+1;
      }
    }
    
    addButtons(linearLayout,buttonList);
  }


  public void btncancel_clicked(View v)
  {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
