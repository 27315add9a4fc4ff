/*
 * Options page of the archiving dialog: it fills its checkboxes and name-mask field from the host
 * activity's options when its view is created. It keeps the mask field editable only while name
 * generation is checked, and sets the host's help topic when the page becomes visible. Its static
 * helpers take any root view, so the host can refresh these widgets after loading a profile.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class GetArcOptionsFragment extends Fragment
{
    /**
     * Set in onAttach; onCreateView reads the host's opt through it, so it must be attached first.
     */
    GetArcNameActivity hostActivity;

    /**
     * BLAKE2 is enabled only for RAR format without RAR4; the null check skips views that lack
     * this checkbox.
     */
    public static void setControlState(View view, boolean arcFormatIsRar, boolean arcIsRar4)
    {
        View btn;

        btn=view.findViewById(R.id.getarc_blake2);
        if (btn!=null) btn.setEnabled(arcFormatIsRar && !arcIsRar4);

    }

    public static void setFromProfile(View view, GetArcNameActivity.ArchivingOptions opt)
    {
        ((CheckBox)view.findViewById(R.id.getarc_testarchived)).setChecked(opt.testArchived);
        ((CheckBox)view.findViewById(R.id.getarc_separatearc)).setChecked(opt.separateArc);
        ((CheckBox)view.findViewById(R.id.getarc_blake2)).setChecked(opt.blake2);
        ((CheckBox)view.findViewById(R.id.getarc_showtime)).setChecked(opt.showTime);

        ((CheckBox)view.findViewById(R.id.getarc_genarcname)).setChecked(opt.genArcName);
        EditText maskedit=(EditText)view.findViewById(R.id.getarc_arcnamemask);
        maskedit.setText(opt.arcNameMask);
        // The mask can be edited only while name generation is on; the click listener below keeps
        // this in step.
        maskedit.setEnabled(opt.genArcName);

        // Reapplies the format-dependent enabling after the checkboxes change.
        setControlState(view, opt.arcFormat==0, opt.rar4);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // keep the host activity to access its options and help topic
        if (context instanceof Activity)
        {
            this.hostActivity = (GetArcNameActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView=inflater.inflate(R.layout.fragment_getarcname_options, container, false);

        setFromProfile(rootView, hostActivity.opt);


        final CheckBox genArcName=(CheckBox)rootView.findViewById(R.id.getarc_genarcname);

        genArcName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText maskedit=(EditText)rootView.findViewById(R.id.getarc_arcnamemask);
                maskedit.setEnabled(genArcName.isChecked());
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible)
    {
        super.setMenuVisibility(visible);
        // The pager adapter passes true when this page becomes current; hostActivity may still be
        // null if the call comes before onAttach.
        if (visible)
        {
            if (hostActivity!=null)
            {
                hostActivity.setHelpTopic("arcopt_options.html");
            }
        }
    }
}
