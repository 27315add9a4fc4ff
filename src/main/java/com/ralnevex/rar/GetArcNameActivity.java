/*
 * Collects archive-creation settings on four pager pages (general, advanced, options, comment) and
 * returns them to the calling activity as intent extras. In onCreate it restores password data
 * from saved state and loads the default profile into opt, which the options page reads when it
 * builds its view. OK copies widget state into opt through getArchivingOptions, packs every field
 * into the result intent, sets RESULT_OK and then zero-fills the password characters. The profiles
 * popup either saves the current widget state as a profile or loads a stored profile back into the
 * widgets, and cancel wipes the password and returns RESULT_CANCELED.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

public class GetArcNameActivity extends AppCompatActivity {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Password characters held by the activity itself; restored in onCreate, saved in
     * onSaveInstanceState, copied into opt by getArchivingOptions and zero-filled on cancel and
     * after OK.
     */
    char []pswResult;
    String pswCode;
    /**
     * Shared options object: filled from the default profile in onCreate, overwritten from the
     * widgets before OK and before each profile save, and overwritten by LoadProfileById when a
     * stored profile is picked.
     */
    ArchivingOptions opt=new ArchivingOptions();

    /**
     * Help page opened by the help button; fragments replace it through setHelpTopic when their
     * page becomes visible.
     */
    private String helpTopic="arcopt_general.html";

    /**
     * Plain holder of every archiving setting, passed between this activity, profile storage and
     * the page fragments.
     */
    public static class ArchivingOptions
    {
        /**
         * 0 when either RAR radio button is checked, 1 otherwise; rar4 tells the two RAR variants
         * apart.
         */
        int arcFormat;

        boolean rar4;
        boolean delFiles;
        boolean solid;

        //password
        char []pswResult;
        String pswCode;

        int compMethod;
        /**
         * Dictionary size in bytes, derived from the dictionary spinner position in
         * getArchivingOptions.
         */
        int dictSize;
        GetArcAdvancedFragment.DictRange dictRange=new GetArcAdvancedFragment.DictRange();

        int recoverySize;
        long volSize;

        boolean volPause;
        int recVolNum;

        boolean testArchived;
        boolean separateArc;
        boolean blake2;
        boolean showTime;

        boolean genArcName;
        String arcNameMask;

        String arcName;
        String commentName;
        String commentText;

        /**
         * Zero-fills only the password array and keeps the reference; every other field is left as
         * it is.
         */
        public void Clean()
        {
            if (pswResult!=null)
                Arrays.fill(pswResult, (char)0);

        }
    }


    /**
     * Wipes both the password copy in opt and the activity's own array before closing without a
     * result.
     */
    private void doCancel()
    {
        opt.Clean();
        if (pswResult!=null) Arrays.fill(pswResult, (char)0);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    public void btncancel_clicked(View view)
    {
        doCancel();
    }

    public void btnhelp_clicked(View view)
    {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("helptopic", helpTopic);

        startActivity(intent);
    }

    public void btnok_clicked(View view)
    {
        Intent result=new Intent();

        getArchivingOptions(opt);
        result.putExtra("arcname", opt.arcName);
        result.putExtra("arcfmt", opt.arcFormat);
        result.putExtra("rar4", opt.rar4);
        result.putExtra("delfiles", opt.delFiles);
        result.putExtra("solid", opt.solid);

        result.putExtra("respsw", opt.pswResult);
        result.putExtra("resstr", opt.pswCode);

        result.putExtra("compmethod", opt.compMethod);
        result.putExtra("dictsize", opt.dictSize);
        result.putExtra("rrsize", opt.recoverySize);
        result.putExtra("volsize", opt.volSize);
        result.putExtra("volpause", opt.volPause);
        result.putExtra("recvolnum", opt.recVolNum);

        result.putExtra("testarchived", opt.testArchived);
        result.putExtra("separc", opt.separateArc);
        result.putExtra("useblake2", opt.blake2);
        result.putExtra("showtime", opt.showTime);

        result.putExtra("genaname", opt.genArcName);
        result.putExtra("anamemask", opt.arcNameMask);

        // A non-empty comment file name wins; otherwise non-empty comment text goes through
        // InfoArchive.textToComment; if both are empty the extra is null.
        result.putExtra("arccmt", !opt.commentName.isEmpty() ? opt.commentName :
                !opt.commentText.isEmpty() ? InfoArchive.textToComment(opt.commentText) : null);


        // Persists the chosen volume size through VolumeSize.
        VolumeSize.saveVolSize(opt.volSize);

        setResult(Activity.RESULT_OK, result);
        finish();

        // Runs after finish, which only schedules closing, so the result intent is already built
        // when the password is wiped here.
        opt.Clean();
        if (pswResult!=null) Arrays.fill(pswResult, (char)0);
    }

    public void btnprofiles_clicked(View view)
    {

        Button btnprofiles=(Button)findViewById(R.id.btnprofiles);

        final PopupMenu popup = new PopupMenu(this, btnprofiles);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profiles, popup.getMenu());

        // Appends the stored profiles to the inflated menu; their item ids fall in the 0..1000
        // range checked below.
        ProfilesAdd.FillProfileMenu(popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {

                    int id=item.getItemId();

                    if (id==R.id.profmenu_default)
                    {
                        // Snapshots the current widgets and stores them as the default profile
                        // under the localized default name, then wipes the password copy.
                        getArchivingOptions(opt);
                        ProfilesAdd.saveProfile(StrF.st(R.string.default_profile), true /* default */, opt);
                        opt.Clean();
                    }

                    if (id==R.id.profmenu_add)
                    {
                        Intent intent = new Intent(GetArcNameActivity.this, ProfilesAdd.class);
                        // Request code 13 is matched in onActivityResult, which saves the profile
                        // once a name is returned.
                        startActivityForResult(intent, 13);
                    }

                    if (id==R.id.profmenu_organize)
                    {
                        Intent intent = new Intent(GetArcNameActivity.this, ProfilesOrganize.class);
                        startActivity(intent);
                    }

                    // Item ids in this range identify stored profiles.
                    if (id>=0 && id<=1000)
                    {
                        // Loads the profile into opt, then pushes it into the widgets of the
                        // general, advanced and options pages through the activity content view;
                        // the comment page is not refreshed.
                        ProfilesAdd.LoadProfileById(id, opt);
                        View view = findViewById(android.R.id.content);
                        GetArcGeneralFragment.setFromProfile(view, opt);
                        GetArcAdvancedFragment.setFromProfile(GetArcNameActivity.this, view, opt);
                        GetArcOptionsFragment.setFromProfile(view, opt);
                    }
                    return true;
                }
            } );

        popup.show(); //showing popup menu
    }

    /**
     * Reads every widget by id through the whole activity layout, so all four pages must have
     * their views created; the offscreen limit set in onCreate keeps them alive.
     */
    public void getArchivingOptions(ArchivingOptions result)
    {
        EditText editText;

        editText = (EditText)findViewById(R.id.getarc_name);
        result.arcName = editText.getText().toString();

        RadioButton rbrar5;
        RadioButton rbrar4;

        rbrar5 = ((RadioButton)findViewById(R.id.getarc_format_rar));
        rbrar4 = ((RadioButton)findViewById(R.id.getarc_format_rar4));

        // RAR checked gives arcFormat 0 and rar4 false; RAR4 checked gives 0 and true; neither
        // gives 1 and false.
        result.arcFormat = rbrar5.isChecked()||rbrar4.isChecked() ? 0:1;
        result.rar4 = rbrar4.isChecked();

        result.delFiles = ((CheckBox)findViewById(R.id.getarc_delfiles)).isChecked();
        result.solid = ((CheckBox)findViewById(R.id.getarc_solid)).isChecked();
        // Copies the array so that Clean on opt wipes only the copy, and the activity still holds
        // the password for a later OK or profile save.
        if (pswResult!=null) { result.pswResult = Arrays.copyOf(pswResult, pswResult.length); }
        else { result.pswResult = null; }

        result.pswCode=pswCode;

        Spinner compressionspinner=(Spinner)findViewById(R.id.getarc_compressionspinner);
        result.compMethod=compressionspinner.getSelectedItemPosition();

        Spinner dictsizespinner=(Spinner)findViewById(R.id.getarc_dictsizespinner);
        int dictsel=dictsizespinner.getSelectedItemPosition();
        // With nothing selected the default size is used; otherwise the minimum size is doubled
        // once per position, e.g. minDictMB 1 at position 3 gives 8 MB, that is 8*0x100000 =
        // 8388608 bytes.
        if (dictsel==Spinner.INVALID_POSITION)
        {
            result.dictSize=result.dictRange.defaultDictSizeMB*0x100000;
        }
        else
        {
            result.dictSize=(result.dictRange.minDictMB<<dictsel)*0x100000;
        }

        // Stays 0 when the field is empty or not an integer, because the empty catch leaves this
        // value in place.
        result.recoverySize=0;
        editText = (EditText)findViewById(R.id.getarc_recrecnum);
        String recnum = editText.getText().toString();
        try
        {
            result.recoverySize=Integer.parseInt(recnum);
        }
        catch(NumberFormatException e)
        {
        }

        result.volSize = VolumeSize.getVolSize((EditText) findViewById(R.id.getarc_volsize),
                (Spinner) findViewById(R.id.getarc_volsizeitem));

        result.volPause = ((CheckBox)findViewById(R.id.getarc_volpause)).isChecked();
        editText = (EditText)findViewById(R.id.getarc_recvolnum);
        String recvol = editText.getText().toString();
        // Same fallback as the recovery record size: unparsable text leaves 0.
        result.recVolNum=0;
        try
        {
            result.recVolNum=Integer.parseInt(recvol);
        }
        catch(NumberFormatException e)
        {
        }

        result.testArchived = ((CheckBox)findViewById(R.id.getarc_testarchived)).isChecked();
        result.separateArc = ((CheckBox)findViewById(R.id.getarc_separatearc)).isChecked();
        result.blake2 = ((CheckBox)findViewById(R.id.getarc_blake2)).isChecked();
        result.showTime = ((CheckBox)findViewById(R.id.getarc_showtime)).isChecked();

        result.genArcName = ((CheckBox)findViewById(R.id.getarc_genarcname)).isChecked();
        editText = (EditText)findViewById(R.id.getarc_arcnamemask);
        result.arcNameMask = editText.getText().toString();

        editText = (EditText)findViewById(R.id.getarc_cmtfilename);
        result.commentName = editText.getText().toString();
        // Comment text is read only when no comment file is named; otherwise commentText keeps
        // whatever value it had before.
        if (result.commentName.isEmpty())
        {
            editText = (EditText) findViewById(R.id.getarc_cmttext);
            result.commentText = editText.getText().toString();
        }
    }

    // activity results from ProfilesAdd
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles only request 13 from the profile-add screen; it reads the new profile name and
        // default flag, snapshots the widgets into opt, saves them and wipes the password copy.
        if (requestCode==13 && resultCode==RESULT_OK)
        {
            String profname=intent.getStringExtra("profname");
            boolean profDefault=intent.getBooleanExtra("profdef", false);

            // save current settings as a new profile
            getArchivingOptions(opt);
            ProfilesAdd.saveProfile(profname, profDefault, opt);

            opt.Clean();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and setContentView so the layout inflates with this theme.
        SystemF.setTheme(this, 2);
        super.onCreate(savedInstanceState);

        if (savedInstanceState!=null)
        {
            // Restores the password saved under the same keys in onSaveInstanceState when the
            // activity is recreated.
            pswResult=savedInstanceState.getCharArray("respsw");
            pswCode=savedInstanceState.getString("resstr");
        }


        // Loaded before the pager is created so that fragments building their views can read opt.
        ProfilesAdd.loadDefaultProfile(opt);

        setContentView(R.layout.activity_getarcname);

        // Create the adapter that will return a fragment for each
        // section of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.getarc_pager);
        // A limit of 10 exceeds the 4 pages, so every page stays instantiated and
        // getArchivingOptions and setControlState can find widgets on pages that are not shown.
        mViewPager.setOffscreenPageLimit(10);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar home button behaves like cancel.
            case android.R.id.home:
                doCancel();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);  // Always call the superclass first
        // Keeps the password across recreation; onCreate reads it back with the same keys.
        savedInstanceState.putCharArray("respsw", pswResult);
        savedInstanceState.putString("resstr", pswCode);
    }

    /**
     * Called by page fragments when their page becomes visible, so help opens the page that
     * matches the current tab.
     */
    void setHelpTopic(String topic)
    {
        helpTopic=topic;
    }

    /**
     * A FragmentPagerAdapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Only the current page is resumed; the other pages stay created but not resumed.
         */
        public SectionsPagerAdapter(FragmentManager fm) { super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position)
            {
                case 0:
                    return new GetArcGeneralFragment();
                case 1:
                    return new GetArcAdvancedFragment();
                case 2:
                    return new GetArcOptionsFragment();
                case 3:
                    return new GetArcCommentFragment();
            }
            // Positions outside 0..3 yield null; getCount limits the pager to those four.
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position)
            {
                case 0:
                    return getString(R.string.page_general);
                case 1:
                    return getString(R.string.page_advanced);
                case 2:
                    return getString(R.string.page_options);
                case 3:
                    return getString(R.string.page_comment);
            }
            return null;
        }
    }


    /**
     * Enables or disables widgets on three pages according to the format stored in opt, not the
     * current radio buttons, so opt must reflect the wanted format before this runs.
     */
    public void setControlState()
    {
        View view=findViewById(android.R.id.content);
        GetArcGeneralFragment.setControlState(view, opt.arcFormat==0);
        GetArcAdvancedFragment.setControlState(this, view);
        GetArcOptionsFragment.setControlState(view, opt.arcFormat==0, opt.rar4);
    }

}
