package com.ralnevex.rar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Volume size specific code.
 */
public class VolumeSize 
{
  static final String KEY_VOL_LIST="vollist";

  public static void fillVolItemList(Activity activity, Spinner volItem)
  {
    ArrayList<String> list=new ArrayList<>();
    list.add(StrF.st(R.string.b));
    list.add(StrF.st(R.string.kb));
    list.add(StrF.st(R.string.mb));
    list.add(StrF.st(R.string.gb));
    ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    volItem.setAdapter(adapter);

    // Index 2 matches the order filled above: bytes, KB, MB, GB.
    volItem.setSelection(2); // MB as default.
  }


  public static void fillVolSizeList(final Activity activity, AutoCompleteTextView volEdit, final Spinner itemSpinner)
  {
    ArrayList<String> volList=SystemF.prefStringsRead(SystemF.getSharedPref(),KEY_VOL_LIST);

    final ArrayList<String> list=new ArrayList<>();
    for (String item : volList)
    {
      try
      {
        // Saved entries that are not numbers are skipped instead of failing the whole list.
        list.add(volSizeToString(Long.valueOf(item)));
      }
      catch (NumberFormatException e) { }
    }

    final ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,list);
    volEdit.setAdapter(adapter);

    volEdit.setOnClickListener(new View.OnClickListener() // to show drop-down
    {
      @Override
      public void onClick(View v)
      {
        volEdit.showDropDown();
      }
    });

    volEdit.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
        String text=adapter.getItem(position);

        // Try to extract volume measurement units of selected item
        // and set them to itemSpinner.
        int[] stringSet= { R.string.b, R.string.kb, R.string.mb, R.string.gb };
        for (int i=0; i<stringSet.length; i++)
        {
          String item=StrF.st(stringSet[i]);
          // Items are formatted as "<number> <unit>" by volSizeToString, so the unit follows a
          // single space. A TB entry matches no unit here, so its text stays unchanged in the
          // field, where getVolSize reads the TB suffix.
          if (text.endsWith(' '+item))
          {
            itemSpinner.setSelection(i);
            text=text.substring(0,text.length()-item.length()-1);

            // Put the numeric part into the edit field.
            volEdit.setText("");
            volEdit.append(text);
            break;
          }
        }
      }
    });
  }


  public static long getVolSize(EditText volEdit, Spinner volItem)
  {
    String volSize=volEdit.getText().toString();
    int itemValue=volItem.getSelectedItemPosition();
    // Extracting volume size from text string and calculating value in bytes.
    // Uppercase K, M, G are decimal units, lowercase k, m, g and units followed
    // by 'B' are binary units.
    long value=0;
    for (int i=0; i<volSize.length(); i++)
    {
      char c=volSize.charAt(i);
      if (Character.isDigit(c))
        value=value*10+(c-'0');
      else
        if (Character.isLetter(c))
        {
          // A letter followed by 'B' or 'b' is made lowercase, so "MB" and "mb" both mean
          // 1024*1024.
          char nextChar=(i+1)<volSize.length() ? volSize.charAt(i+1) : 0;
          if (Character.toUpperCase(nextChar)=='B')
            c=Character.toLowerCase(c);

          // A localized unit suffix overrides the letter, so "10 MB" in the UI language gives
          // 10*1024*1024. Later checks win if one suffix ends another.
          if (volSize.endsWith(StrF.st(R.string.b)))
            c='b';
          if (volSize.endsWith(StrF.st(R.string.kb)))
            c='k';
          if (volSize.endsWith(StrF.st(R.string.mb)))
            c='m';
          if (volSize.endsWith(StrF.st(R.string.gb)))
            c='g';
          if (volSize.endsWith(StrF.st(R.string.tb))) // Picked from the history as "1 TB".
            c='t';

          switch(c)
          {
            case 'B':
            case 'b':
              return value; // No need to multiply by units.
            case 'K':
              value*=1000L;
              return value;
            case 'M':
              value*=1000000L;
              return value;
            case 'G':
              value*=1000000000L;
              return value;
            case 'k':
              value*=1024L;
              return value;
            case 'm':
              value*=1024L*1024;
              return value;
            case 'g':
              value*=1024L*1024*1024;
              return value;
            case 't':
              value*=1024L*1024*1024*1024;
              return value;
          }
          // Unknown units, stop parsing and use units selected in volItem.
          break;
        }
    }

    // No units in the string, so multiply by units selected in volItem.
    if (itemValue<=3)
      for (int i=0;i<itemValue;i++)
        value*=1024L;

    return value;
  }


  public static void setVolSizeValue(EditText volEdit, Spinner volItem, long volSize)
  {
    int item=0;
    // The largest unit that divides exactly is chosen, at most GB, so 3221225472 shows as "3" with
    // GB and 1500 stays in bytes.
    while (volSize%1024==0 && item<3)
    {
      volSize/=1024L;
      item++;
    }

    volEdit.setText("");
    volEdit.append(String.valueOf(volSize));
    volItem.setSelection(item);
  }


  public static void saveVolSize(long volSize)
  {
    // Zero or negative sizes are never remembered.
    if (volSize<=0)
      return;

    SharedPreferences pref=SystemF.getSharedPref();
    ArrayList<String> list=SystemF.prefStringsRead(pref,KEY_VOL_LIST);

    String item=String.valueOf(volSize);
    while (list.remove(item));

    list.add(0,item); // Add new item to the top of list.

    // The history holds at most 8 sizes; the oldest is dropped.
    if (list.size()>8)
      list.remove(list.size()-1);

    SharedPreferences.Editor editor=pref.edit();
    SystemF.prefStringsSave(editor,KEY_VOL_LIST,list);
    editor.apply();
  }


  public static String volSizeToString(long size)
  {
    int[] stringSet= { R.string.b, R.string.kb, R.string.mb, R.string.gb, R.string.tb };
    int pos=0;
    // Same exact-division rule as setVolSizeValue, but it can reach TB: 1099511627776 gives "1
    // TB".
    while (size%1024==0 && pos<stringSet.length-1)
    {
      size/=1024;
      pos++;
    }
    return size+" "+StrF.st(stringSet[pos]);
  }
}
