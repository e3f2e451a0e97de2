/*
 * Builds the navigation drawer rows from a string array of titles and a parallel array of icons,
 * matched by position. Depending on AppConstants flags and whether the device has a camera, some
 * positions are replaced by a hidden empty row. This keeps positions aligned with the fragment
 * constants while those entries stay out of sight.
 */
package com.draritia.android.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.utils.AppConstants;

import java.util.Arrays;
import java.util.List;

public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private TypedArray navMenuIcons;
	private List<String> navMenuTitles;
	private boolean hasCamera;
	
	public NavDrawerListAdapter(Context context){
		this.context = context;
		// Arrays.asList gives a fixed-size list, so setItemText can replace titles but nothing can
		// be added or removed.
		this.navMenuTitles = Arrays.asList(context.getResources().getStringArray(R.array.action_array));
		navMenuIcons = context.getResources().obtainTypedArray(R.array.nav_drawer_icons);
		
		// Checked only once, here. The camera rule in getView uses this stored value.
		hasCamera = ( context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) );
	}

	@Override
	public int getCount() {
		return navMenuTitles.size();
	}

	@Override
	public Object getItem(int position) {		
		return navMenuTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
		// A new row is inflated on every call, and convertView is never reused.
		View view  = mInflater.inflate(R.layout.drawer_list_item, null);

		TextView txtTitle = (TextView) view.findViewById(R.id.itemTitle);
		if (txtTitle!=null){
			txtTitle.setText(navMenuTitles.get(position));
			ImageView imgIcon = (ImageView) view.findViewById(R.id.itemIcon);
			// The icon comes from the same position as the title. getResourceId returns -1 when
			// that entry has no resource.
			imgIcon.setImageResource(navMenuIcons.getResourceId(position, -1));
		}
		

		// Entries that are not offered get an empty, hidden row
		if (position>AppConstants.FRAGMENT_LAST_VISIBLE_ITEM && position!=AppConstants.FRAGMENT_SHOPIFY  ||  (AppConstants.isELITE && position ==AppConstants.FRAGMENT_LOGIN)  ||  (!hasCamera && position==AppConstants.FRAGMENT_AUGMENTED)  ||  position==AppConstants.FRAGMENT_EVENTS  || position==AppConstants.FRAGMENT_INAPP)
		{
			view = mInflater.inflate(R.layout.zero_item, null, false);
			view.setVisibility(View.GONE);
		}
        return view;
	}

	/**
	 * The caller must call notifyDataSetChanged for the new title to appear.
	 */
	public void setItemText(int position, String text){
		navMenuTitles.set(position, text);
	}
}
