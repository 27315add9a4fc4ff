/*
 * Builds the advanced page of the archive-creation dialog and fills its controls from the host
 * activity's archiving options. getDictRange derives the dictionary sizes offered from free
 * memory, and setDictList turns them into spinner entries. setFromProfile copies option values
 * into the views, and setControlState enables the RAR-only controls and rebuilds the dictionary
 * list. The host is captured in onAttach, so onCreateView relies on attachment having happened
 * first.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class GetArcAdvancedFragment extends Fragment
{
  static public class DictRange
  {
    int maxDictMB;
    int minDictMB;
    int defaultDictSizeMB;
    int defaultDictPos;
  }

  /**
   * Fills range in place from free memory in MB. For example, with 300 MB free, the 96, 160 and
   * 256 limits are exceeded, so the maximum doubles three times to 8. The minimum is
   * max(8/32,1)=1, and the sizes 1, 2, 4 and 8 give maxlog=4. The default position is min(3,2)=2,
   * giving a default of 1<<2=4 MB.
   */
  public static void getDictRange(DictRange range,boolean rar4)
  {
    long memsize=SystemF.getFreeMem()/1024/1024;
    int maxlog=0;

    // Free memory thresholds in MB, each one doubles the max dictionary size.
    int memLimits[]= {96,160,256,320,512,640,1024,2048};

    range.maxDictMB=1;

    // The loop stops at the first threshold not exceeded, so the largest maximum is 1<<8=256 MB.
    for (int logpos=0;logpos<memLimits.length && memsize>memLimits[logpos];logpos++)
      range.maxDictMB*=2;

    if (rar4 && range.maxDictMB>4)
      range.maxDictMB=4;

    // Sizes run in powers of two from min to max, at most 32 times apart, so the list has at most
    // six entries.
    range.minDictMB=Math.max(range.maxDictMB/32,1);
    for (int size=range.minDictMB;size<=range.maxDictMB;size*=2)
      maxlog++;

    // Default size is min*4, except low memory case, when we are limited
    // by max size.

    range.defaultDictPos=Math.min(maxlog-1,2);
    range.defaultDictSizeMB=range.minDictMB<<range.defaultDictPos;
  }

  GetArcNameActivity hostActivity;

  private void setCompressionList(View v)
  {
    ArrayList<String> list = new ArrayList<>();
    list.add(StrF.st(R.string.comp_store));
    list.add(StrF.st(R.string.comp_fastest));
    list.add(StrF.st(R.string.comp_fast));
    list.add(StrF.st(R.string.comp_normal));
    list.add(StrF.st(R.string.comp_good));
    list.add(StrF.st(R.string.comp_best));

    ArrayAdapter<String> adapter=new ArrayAdapter<>(hostActivity,
        android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner spinner=(Spinner)v.findViewById(R.id.getarc_compressionspinner);
    spinner.setAdapter(adapter);
    // Index 3 matches the comp_normal entry added fourth above.
    spinner.setSelection(3); // Normal compression.
  }

  public static void setControlState(GetArcNameActivity dialog,View view)
  {
    // Format 0 is RAR, 5.0 or 4.x. The controls below are enabled only for that format.
    boolean rar=dialog.opt.arcFormat==0;
    final int rarControls[]={
      R.id.getarc_dictsizespinner,
      R.id.getarc_recrec,
      R.id.getarc_recrecnum,
      R.id.getarc_recrecpercent,
      R.id.getarc_volsizetitle,
      R.id.getarc_volsize,
      R.id.getarc_volsizeitem,
      R.id.getarc_volpause,
      R.id.getarc_recvolnumtitle,
      R.id.getarc_recvolnum
    };
    // Ids missing from this view are skipped instead of failing.
    for (int id:rarControls)
    {
      View v=view.findViewById(id);
      if (v!=null)
        v.setEnabled(rar);
    }

    setDictList(dialog,view);
  }

  private static void setDictList(GetArcNameActivity dialog,View v)
  {
    GetArcNameActivity.ArchivingOptions opt=dialog.opt;
    DictRange range=opt.dictRange;
    // The range is recomputed on every call, so the offered sizes follow the current free memory
    // and the rar4 flag.
    getDictRange(range,opt.rar4);

    ArrayList<String> list = new ArrayList<>();
    for (int size=range.minDictMB;size<=range.maxDictMB;size*=2)
      list.add(String.format(StrF.st(R.string.arcopt_dictionary),size));

    ArrayAdapter<String> adapter=new ArrayAdapter<>(dialog,
            android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    Spinner spinner=(Spinner)v.findViewById(R.id.getarc_dictsizespinner);
    if (spinner!=null)
    {
      spinner.setAdapter(adapter);
      spinner.setSelection(range.defaultDictPos);
    }
  }

  public static void setFromProfile(GetArcNameActivity dialog,View view,
          GetArcNameActivity.ArchivingOptions opt)
  {
    // Base part.

    Spinner spinner=(Spinner)view.findViewById(R.id.getarc_compressionspinner);
    spinner.setSelection(opt.compMethod);

    // Advanced part.

    setDictList(dialog,view);
    final Spinner dictspinner=(Spinner)view.findViewById(R.id.getarc_dictsizespinner);
    Adapter adapter=dictspinner.getAdapter();
    // opt.dictSize is in bytes, while list entry i stands for minDictMB<<i megabytes. If the
    // stored size is not in the current range, the spinner keeps the default.
    for (int i=0;i<adapter.getCount();i++)
      if (opt.dictSize==((opt.dictRange.minDictMB<<i)*1024*1024))
      {
        final int selection=i;
        // The selection is queued on the spinner's message queue so it lands after later
        // synchronous resets. For example, setControlState calls setDictList again and restores
        // the default position before this runs.
        dictspinner.post(new Runnable()
        {
          @Override
          public void run()
          {
            dictspinner.setSelection(selection);
          }
        });
      }
    EditText edRecRecNum=(EditText)view.findViewById(R.id.getarc_recrecnum);
    // A zero or negative count shows as an empty field instead of "0"; the same rule applies to
    // volume size and recovery volumes below.
    if (opt.recoverySize>0)
      edRecRecNum.setText(Integer.toString(opt.recoverySize));
    else
      edRecRecNum.setText("");

    EditText edVolSize=(EditText)view.findViewById(R.id.getarc_volsize);
    if (opt.volSize>0)
    {
      Spinner vitem=(Spinner)view.findViewById(R.id.getarc_volsizeitem);
      VolumeSize.setVolSizeValue(edVolSize,vitem,opt.volSize);
    }
    else
      edVolSize.setText("");

    CheckBox cbVolPause=(CheckBox)view.findViewById(R.id.getarc_volpause);
    cbVolPause.setChecked(opt.volPause);

    EditText edRecVolNum=(EditText)view.findViewById(R.id.getarc_recvolnum);
    if (opt.recVolNum>0)
      edRecVolNum.setText(Integer.toString(opt.recVolNum));
    else
      edRecVolNum.setText("");
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // The cast assumes that any hosting activity is a GetArcNameActivity; otherwise hostActivity
    // stays null.
    if (context instanceof Activity)
      hostActivity=(GetArcNameActivity)context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View v=inflater.inflate(R.layout.fragment_getarcname_advanced,container,false);

    setCompressionList(v);

    AutoCompleteTextView edVolSize=(AutoCompleteTextView)v.findViewById(R.id.getarc_volsize);
    Spinner volItem=(Spinner)v.findViewById(R.id.getarc_volsizeitem);
    VolumeSize.fillVolSizeList(hostActivity,edVolSize,volItem);

    VolumeSize.fillVolItemList(hostActivity,volItem);

    // Profile values are applied before setControlState, whose rebuilt dictionary list relies on
    // the posted selection to keep the profile's size.
    setFromProfile(hostActivity,v,hostActivity.opt);
    setControlState(hostActivity,v);

    return v;
  }

  @Override
  public void setMenuVisibility(boolean menuVisible)
  {
    super.setMenuVisibility(menuVisible);
    // The help topic switches to this page only when it becomes visible after attachment.
    if (menuVisible && hostActivity!=null)
      hostActivity.setHelpTopic("arcopt_advanced.html");
  }
}
