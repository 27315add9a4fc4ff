/*
 * Builds and drives the left sliding panel. getContentView wraps an activity layout inside the
 * drawer layout. init then wires the toolbar menu, fills an expandable list with commands,
 * favorites and, optionally, archive history, and hooks drawer open and close. Clicks on list
 * children and toolbar items go to the owning activity, which must implement Callback. The list is
 * rebuilt each time the drawer opens; which groups are expanded is saved to shared preferences on
 * close and restored after each rebuild.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// This class handles left sliding panel.
public class NavDrawer
{
    private Activity activity;
	private ExpandableListView expListView;
	/**
	 * Read once when the NavDrawer is created and handed to every adapter built later.
	 */
	private boolean lightTheme=SystemF.isLightTheme();
	/**
	 * Group ids in display order. Commands and favorites are always added first and history last,
	 * so a group's position equals its id.
	 */
	private List<Integer> groupList;
	public ActionBarDrawerToggle mDrawerToggle;

	/**
	 * These ids double as list positions because fillList adds the groups in this order; history
	 * is left out when disabled.
	 */
	public static final int GROUP_COMMANDS     = 0;
	public static final int GROUP_FAVORITES    = 1;
	public static final int GROUP_HISTORY      = 2;

	// Toolbar menu commands passed to navigationEvent().
	public static final int GROUP_TOOLBAR      = 3;     
	
	/**
	 * Child positions inside the commands group, matching the order fillList adds the two command
	 * strings.
	 */
	public static final int COMMAND_FAV_ADD = 0;
    public static final int COMMAND_FAV_ORGANIZE = 1;

	/**
	 * The owning activity must implement this: the listeners in init cast the activity to Callback
	 * when a click arrives.
	 */
	interface Callback
	{
		/**
		 * For list clicks the numbers are the group and child positions and itemText is the
		 * displayed string.
		 */
		void navigationEvent(int groupNumber,int childNumber,String itemText);
	}

	public static class ExpandableListAdapter extends BaseExpandableListAdapter {

	    private Activity context;
	    private Map<Integer, List<String>> childList;
	    private List<Integer> groupList;
	    /**
	     * Parallel to the favorites child list: entry i gives the icon type for favorite i.
	     */
	    private ArrayList<FavoritesAdd.FAV_TYPES> groupFavoriteTypes; // Used to get the child icon.
	    boolean lightTheme;

	    public ExpandableListAdapter(Activity context, List<Integer> groupList, Map<Integer, List<String>> childList, ArrayList<FavoritesAdd.FAV_TYPES> groupFavoriteTypes, boolean lightTheme)
	    {
	        this.context = context;
	        this.childList = childList;
	        this.groupList = groupList;
	        this.groupFavoriteTypes = groupFavoriteTypes;
            this.lightTheme = lightTheme;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    @Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

	        String child = (String) getChild(groupPosition, childPosition);

	        LayoutInflater inflater = context.getLayoutInflater();
	        // Inflates a new row only when the list has no recycled view to reuse.
	        if (convertView == null)
	            convertView = inflater.inflate(R.layout.navlist_child, parent, false);

	        // Stays 0 for any group that gets no icon below.
	        int resource=0;

			// The first command gets the add icon; any other command gets the edit icon.
			if (groupPosition==GROUP_COMMANDS)
				resource = (childPosition==COMMAND_FAV_ADD) ? R.drawable.ic_small_additem:R.drawable.ic_small_edit;
	        else
				if (groupPosition==GROUP_FAVORITES)
                {
                    resource = R.drawable.ic_small_folder_open;
                    // Favorites beyond the type list, or with a type not handled by the switch,
                    // keep the open-folder icon.
                    if (childPosition<groupFavoriteTypes.size()) // Avoid a crash if the type list does not match.
                        switch (groupFavoriteTypes.get(childPosition))
                        {
                            case FAV_INTCARD:
                                resource = R.drawable.ic_small_internal_memory;
                                break;
                            case FAV_EXTCARD:
                                resource = R.drawable.ic_small_sdcard;
                                break;
                            case FAV_USB:
                                resource = R.drawable.ic_small_usb;
                                break;
                        }
                }
                else
					if (groupPosition==GROUP_HISTORY)
						resource=R.drawable.ic_small_rar;

            ImageView image=(ImageView)convertView.findViewById(R.id.navlist_icon);
            image.setImageResource(resource);

	        TextView item = (TextView) convertView.findViewById(R.id.navlist_childname);
            // Child text is parsed as HTML, so tags in a favorite or history name render as
            // markup.
            item.setText(MixF.fromHtml(child));
	        return convertView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition)
	    {
	        // childList is keyed by group id, not position, so the position is mapped through
	        // groupList first; a group with no entry reports 0 children.
	        int groupNumber=groupList.get(groupPosition);

	        List<String> children=childList.get(groupNumber);
	        return children==null ? 0:children.size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return groupList.get(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	        return groupList.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

	        if (convertView == null) {
	            LayoutInflater inflater = context.getLayoutInflater();
	            convertView = inflater.inflate(R.layout.navlist_group, parent,
	                    false);
	        }

	        TextView item = (TextView) convertView.findViewById(R.id.navlist_groupname);

	        int groupNumber=(Integer)getGroup(groupPosition);
	        switch (groupNumber)
			{
				case GROUP_COMMANDS: // Main menu.
					item.setText(StrF.st(R.string.navmenu_commands));
					break;
				case GROUP_FAVORITES:
					item.setText(StrF.st(R.string.navmenu_favorites));
					break;
                case GROUP_HISTORY: // History.
					item.setText(StrF.st(R.string.navmenu_history));
					break;
			}

	        return convertView;
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        // Maps position to group id, then to the stored string; the child click listener uses
	        // this to get itemText.
	        return childList.get(groupList.get(groupPosition)).get(childPosition);
	    }
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

    }
	/**
	 * Rebuilds the group list, the child strings and a new adapter on each call. A fresh adapter
	 * starts with its groups collapsed, so setExpandedState reapplies the saved state at the end.
	 */
	private void fillList()
	{
		SharedPreferences pref=SystemF.getSharedPref();
		boolean showHistory=pref.getBoolean("prefs_archistory",true);

		groupList=new ArrayList<>();
		groupList.add(GROUP_COMMANDS);
		groupList.add(GROUP_FAVORITES);
		if (showHistory)
			groupList.add(GROUP_HISTORY);

		Map<Integer, List<String>> childList=new LinkedHashMap<>();

		List<String> commands=new ArrayList<>();
		commands.add(StrF.st(R.string.navmenu_fav_add));
		commands.add(StrF.st(R.string.navmenu_fav_organize));
		childList.put(GROUP_COMMANDS,commands);

		ArrayList<String> favorites=new ArrayList<>();
        ArrayList<FavoritesAdd.FAV_TYPES> favoriteTypes=new ArrayList<FavoritesAdd.FAV_TYPES>();
		// Fills the favorite names and, in the same order, favoriteTypes, which the adapter
		// indexes by child position.
		FavoritesAdd.getFavStrings(favorites,null,favoriteTypes,true);
		childList.put(GROUP_FAVORITES,favorites);

		if (showHistory)
		{
			// Each stored history entry is shortened with PathF.pointToName for display. A click
			// passes this shortened text to the callback, not the stored entry.
			ArrayList<String> history=SystemF.prefStringsRead(pref,"ArcHistory");
			ArrayList<String> historyNames = new ArrayList<>(history.size());
			for (String item : history)
				historyNames.add(PathF.pointToName(item));
			childList.put(GROUP_HISTORY,historyNames);
		}

		ExpandableListAdapter listAdapter=new ExpandableListAdapter(activity,groupList,childList,favoriteTypes,lightTheme);
		expListView.setAdapter(listAdapter);
		setExpandedState();
	}
	/**
	 * Called when the drawer closes. Positions are passed as group ids, which match because of the
	 * fixed group order.
	 */
	private void saveExpandedState()
	{
		SharedPreferences.Editor editor=SystemF.getSharedPref().edit();

		editor.putBoolean("NavPanelExpCmd",expListView.isGroupExpanded(GROUP_COMMANDS));
		editor.putBoolean("NavPanelExpFav",expListView.isGroupExpanded(GROUP_FAVORITES));
		// A third group exists only when history is shown, so its state is saved only then.
		if (groupList.size()>2)
			editor.putBoolean("NavPanelExpHst",expListView.isGroupExpanded(GROUP_HISTORY));

		editor.apply();
	}
	private void setExpandedState()
	{
		SharedPreferences pref=SystemF.getSharedPref();
		// Only favorites are expanded by default.
		if (pref.getBoolean("NavPanelExpCmd",false))
			expListView.expandGroup(GROUP_COMMANDS);
		// Favorites default to expanded; commands and history default to collapsed.
		if (pref.getBoolean("NavPanelExpFav",true))
			expListView.expandGroup(GROUP_FAVORITES);
		if (groupList.size()>2 && pref.getBoolean("NavPanelExpHst",false))
			expListView.expandGroup(GROUP_HISTORY);
	}

    /**
     * Looks up the DrawerLayout through the activity on each call, so the content from
     * getContentView must already be set.
     */
    public boolean isOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    public void close()
    {
		if (isOpen())
			((DrawerLayout)activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }

    /**
     * Stores only the owner. getContentView, then setContentView with its result, then init must
     * follow before the panel works.
     */
    NavDrawer(Activity owner_activity)
	{
		activity=owner_activity;
	}
	// Places the given content layout inside the drawer layout.
	public View getContentView(int content)
	{
		// Returns the drawer layout with the given content inside. The caller installs it as the
		// activity content, and init later finds the drawer views through the activity.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.navigation_drawer, null);

		FrameLayout container=(FrameLayout)view.findViewById(R.id.drawer_content_frame);
		// Clears anything the frame already holds from the drawer layout, so only the given
		// content remains.
		container.removeAllViews();
		container.addView(inflater.inflate(content, null, false));
		container.invalidate();
		return view;
	}
	public void init()
	{
		// Found through the activity, so this needs the view from getContentView to be the
		// activity content already.
		expListView=(ExpandableListView)activity.findViewById(R.id.left_drawer);
		Toolbar toolbar=(Toolbar)activity.findViewById(R.id.drawer_toolbar);
		toolbar.inflateMenu(R.menu.navpanel);

		final DrawerLayout mDrawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
				int id=item.getItemId();
				// Help opens the help activity and leaves the drawer open; any other item closes
				// the drawer and forwards its menu id.
				if (id==R.id.navpanel_help)
				{
					Intent intent=new Intent(activity,Help.class);
					intent.putExtra("helptopic","navigation_panel.html");
					activity.startActivity(intent);
				}
				else
				{
					mDrawerLayout.closeDrawer(Gravity.START);
					((Callback)activity).navigationEvent(GROUP_TOOLBAR,item.getItemId(),null);
				}
                return true;
            }
        });

		fillList();

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            @Override
            public boolean onChildClick(ExpandableListView parent,View v, int groupPosition,int childPosition,long id)
            {
                // Reads from the current adapter, because fillList replaces the adapter each time
                // the drawer opens.
                ExpandableListAdapter adapt=(ExpandableListAdapter)expListView.getExpandableListAdapter();
                String item=(String)adapt.getChild(groupPosition,childPosition);
                mDrawerLayout.closeDrawer(Gravity.START);

				((Callback)activity).navigationEvent(groupPosition,childPosition,item);
                return true;
            }
        });
		mDrawerToggle=new ActionBarDrawerToggle(activity,mDrawerLayout,R.string.navpanel_open,R.string.navpanel_close)
		{
			@Override
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				// Makes the activity rebuild its options menu for the new drawer state.
				activity.invalidateOptionsMenu(); 
				// Saving on close keeps any groups the user expanded or collapsed for the next
				// rebuild.
				saveExpandedState();
			}
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				activity.invalidateOptionsMenu(); 
				fillList(); // In case we have changed favorites or archive history.
			}
		};


		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}
}
