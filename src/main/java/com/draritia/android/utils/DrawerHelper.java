/*
 * Wires a side navigation drawer for an activity that must also implement IDrawerItemSelect. It
 * finds the drawer layout and list by id, links an ActionBarDrawerToggle to the action bar home
 * button, and forwards list clicks to the activity. The static idle flag tracks whether the drawer
 * has settled and is updated on every state change. The owning activity has to forward
 * configuration changes and call syncState to keep the toggle icon in step.
 */
package com.draritia.android.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.android.R;
import com.draritia.android.adapters.NavDrawerListAdapter;
import com.draritia.android.interfaces.IDrawerItemSelect;

public class DrawerHelper {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private IDrawerItemSelect drawerItemSelect;

	/**
	 * Static, so it is shared by all instances and reflects the last drawer state change; it is
	 * true before any drag happens.
	 */
	public static boolean idle = true;

	public DrawerHelper(final Activity activity) {
		// The cast throws ClassCastException when the activity does not implement
		// IDrawerItemSelect.
		drawerItemSelect = (IDrawerItemSelect) activity;
		mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) activity.findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				Logger.debug("DRAWER", "Drawer close request complete");
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				Logger.debug("DRAWER", "Drawer open request complete");
				// Bringing the drawer to the front and requesting layout keeps it drawn above the
				// content while open.
				mDrawerLayout.bringChildToFront(drawerView);
				mDrawerLayout.requestLayout();
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				idle = (newState == DrawerLayout.STATE_IDLE);
				super.onDrawerStateChanged(newState);
			}

		};

		mDrawerList.setAdapter(new NavDrawerListAdapter(activity
				.getApplicationContext()));
		mDrawerList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The drawer indicator stays enabled only when the map is chosen; every
						// other item turns it off.
						mDrawerToggle.setDrawerIndicatorEnabled(position == AppConstants.FRAGMENT_MAP);

						// The activity handles the choice first, then the row is checked, the
						// drawer closes, and the options menu is rebuilt so it can reflect the new
						// selection.
						drawerItemSelect.onItemSelected(position);
						mDrawerList.setItemChecked(position, true);
						mDrawerLayout.closeDrawer(mDrawerList);
						activity.invalidateOptionsMenu();
					}

				});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Makes the action bar home button act as the drawer toggle; getActionBar must return a
		// bar here.
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getActionBar().setHomeButtonEnabled(true);
		activity.getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	public void closeDrawer() {
		Logger.debug("DRAWER", "Drawer close request");
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	public void openDrawer() {
		Logger.debug("DRAWER", "Drawer open request");
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void selectDrawer(int position) {
		// Simulates a tap so the same click path as a user selection runs, including the indicator
		// change and onItemSelected; getView is given no parent, which builds a detached row view
		// just for this call.
		mDrawerList.performItemClick(
				mDrawerList.getAdapter().getView(position, null, null),
				position, mDrawerList.getAdapter().getItemId(position));

	}

	public void syncState() {
		mDrawerToggle.syncState();
	}

    public void setChecked(int position)
    {
        mDrawerList.setItemChecked(position, true);
    }

    public void setItemText(int position, String text)
    {
        final NavDrawerListAdapter adapter = (NavDrawerListAdapter) mDrawerList.getAdapter();
        // Does nothing when the list has no adapter yet.
        if (adapter != null)
            adapter.setItemText(position, text);
    }

}
