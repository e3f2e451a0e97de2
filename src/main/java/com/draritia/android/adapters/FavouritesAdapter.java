/*
 * Feeds a list view of saved map places. Each row shows a name that moves the map to that place
 * and, for deletable entries, a trash icon that asks before deleting. reloadFavourites must run
 * before the list is shown, because it builds the list from three sources: the local database, the
 * account entries that setAccountFavorites keeps in a static list, and five fixed region entries.
 * Deleting a row goes through the database helper kept by the last reload, then rebuilds and
 * redraws the list.
 */
package com.draritia.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.entity.FavouriteEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Database;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.ViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FavouritesAdapter extends BaseAdapter {

	/**
	 * Positions inside each account favourite array. Only indexes 2 to 5 are read, so a usable
	 * entry needs at least six elements.
	 */
	private static final int IDX_FAV_NAME = 2;
	private static final int IDX_FAV_LAT = 3;
	private static final int IDX_FAV_LON = 4;
	private static final int IDX_FAV_ZOOM = 5;
	
	/**
	 * Static, so the account favourites are shared by every adapter and survive between reloads
	 * until setAccountFavorites replaces them.
	 */
	private static ArrayList<FavouriteEntity> listFromAccount = new ArrayList<FavouriteEntity>();

	private Context context;
	private ArrayList<FavouriteEntity> list;
	private Database db;
	
	private IServerCallbackListener listener;

	/**
	 * The listener must itself be a Context, usually the hosting activity, or the cast throws
	 * ClassCastException.
	 */
	public FavouritesAdapter(IServerCallbackListener lst) {
		this.context = (Context)lst;
		this.listener = lst;
	}
	
	/**
	 * Replaces the account list rather than appending to it. Arrays with fewer than six elements
	 * are skipped, and account entries get id -1 and cannot be deleted. A JSONException part way
	 * through leaves the list partly filled, because it was cleared first.
	 */
	public static void setAccountFavorites(JSONArray arr) throws JSONException {
		listFromAccount.clear();
		for (int i=0; i < arr.length(); i++) {
			JSONArray obj = arr.getJSONArray(i);
			if (obj.length() > IDX_FAV_ZOOM) {
				FavouriteEntity entity = new FavouriteEntity(-1, obj.getString(IDX_FAV_NAME), obj.getDouble(IDX_FAV_LAT), obj.getDouble(IDX_FAV_LON), (float)obj.getDouble(IDX_FAV_ZOOM), false);
				listFromAccount.add(entity);				
			}
		}
		
		Logger.debug("FAV","setAccountFavorites = " + listFromAccount.size());
	}
	
	public void reloadFavourites() {
		db = new Database(this.context);
		list = db.loadFavourites();
		db.close();
		Logger.debug("FAV","Favorites reload from db = " + list.size() + " from account = " + listFromAccount.size());
		
		// Account entries go in front of the database entries, and insertDefaults then puts the
		// regions in front of both.
		list.addAll(0, listFromAccount);
		insertDefaults();
	}
	
	/**
	 * Each region is inserted at index 0, so the last one added comes first. The list then starts
	 * Africa, Asia, Europe, North America, South America, followed by account entries and then
	 * database entries. All five regions get id -1 and cannot be deleted.
	 */
	private void insertDefaults() {
		FavouriteEntity entity = new FavouriteEntity(-1, "South America", -23.5013, 302.392, 3f, false);
		list.add(0,entity);
		entity = new FavouriteEntity(-1, "North America", 48.794, 260.556, 3f, false);
		list.add(0,entity);		
		entity = new FavouriteEntity(-1, "Europe", 50.361, 12.2432, 3f, false);
		list.add(0,entity);		
		entity = new FavouriteEntity(-1, "Asia", 42.2466, 106.748, 3f, false);
		list.add(0,entity);		
		entity = new FavouriteEntity(-1, "Africa", 5.59654, 23.7789, 3f, false);
		list.add(0,entity);				
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FavouriteEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_favourites, parent, false); 
		}

		final FavouriteEntity item = getItem(position);

		TextView viewName = ViewHolder.get(convertView, R.id.favNameId);
		TextView viewPoint = ViewHolder.get(convertView, R.id.favPosId);
		// The coordinate line is hidden in every row, although its text is still filled in below.
		viewPoint.setVisibility(View.GONE);
		
		ImageView imageTrash = ViewHolder.get(convertView, R.id.imageTrashId);		
		imageTrash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vw) {
				String confirm = context.getResources().getString(R.string.fav_del_confirm, item.getName());
				
				new AlertDialog.Builder(FavouritesAdapter.this.context)
			    .setTitle(R.string.fav_del)
			    .setMessage(confirm)
			    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {	
			        	Logger.debug("RB24","Delete Favourite click " + item.getName());
			        	// Uses the helper stored by the latest reloadFavourites. The reload that
			        	// follows re-reads every source, so the row disappears once the database
			        	// no longer returns it.
			        	db.deleteProfile(item.getId());
			        	reloadFavourites();
			    		FavouritesAdapter.this.notifyDataSetChanged();
			        }
			    })
			    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            // do nothing
			        }
			    })
			    .show();
				
			}
		});
		
		LinearLayout holder = ViewHolder.get(convertView, R.id.favRowTextHolder);
		holder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {			
				Logger.debug("RB24","Goto Favourite click " + item.getName());
				// Passes the stored zoom along with the point. The third argument is false here,
				// unlike in the nearby list.
				listener.navigateMap(item.getPoint(), item.getZoom(), false);				
			}
			
		});

		viewName.setText(item.getName());
		
		String strLongitude = Location.convert(item.getPoint().longitude, Location.FORMAT_SECONDS);
		String strLatitude = Location.convert(item.getPoint().latitude, Location.FORMAT_SECONDS);		
		String posCaption = context.getResources().getString(R.string.lat)+ " "+ strLatitude  + " " +
		context.getResources().getString(R.string.lon)+" " + strLongitude;
		
		viewPoint.setText(posCaption);
		// INVISIBLE rather than GONE keeps the icon's space, so names line up across deletable and
		// fixed rows.
		if (!item.isCanDelete()) {
			imageTrash.setVisibility(View.INVISIBLE);
		} else {
			imageTrash.setVisibility(View.VISIBLE);
		}
		

		return convertView;
	}
}
