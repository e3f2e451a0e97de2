/*
 * Lists nearby flights sorted by distance from the user. Each row shows callsign, registration,
 * route, aircraft type, altitude with speed, and distance. reloadNearby rebuilds the list from a
 * JSON object whose values each describe one flight. Clicking a row moves the map to the flight
 * and then selects it by its unique id through the listener.
 */
package com.draritia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.NumericUtils;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class NearbyAdapter extends BaseAdapter {

	private Context context;
	private IServerCallbackListener listener;
	private ArrayList<FlightEntity> list;

	/**
	 * The listener must also be a Context, because it is cast for inflating rows and reading
	 * strings.
	 */
	public NearbyAdapter(IServerCallbackListener lst) {
		this.context = (Context)lst;
		this.listener = lst;
		this.list = new ArrayList<FlightEntity>();
	}
	
	public void reloadNearby(JSONObject nearbyArray) {
		// A fresh list is made on each call, so a null argument leaves the adapter empty. The
		// caller must call notifyDataSetChanged.
		list = new ArrayList<FlightEntity>();
		if (nearbyArray != null) {
			
			try {
				// Only the values are used, and key order does not matter because the list is
				// sorted afterwards.
				Iterator<String> it = nearbyArray.keys();
				while (it.hasNext()) {
					String key = it.next();
					FlightEntity entity = new FlightEntity(nearbyArray.getJSONObject(key), true);
					list.add(entity);
				}
				Collections.sort(list, new NearbyComparator());
			} catch (Exception e) {
				Logger.debug("NEAR", "Error parsing nearby " + e.getMessage());
			}
			Logger.debug("NEARBY","New nearby list count = " + list.size());
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FlightEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns "" for anything StringUtils.isEmpty reports as empty, so a recycled row's old text
	 * is overwritten rather than kept.
	 */
	private String getViewText(String txt) {
		String retString = "";
		if (!StringUtils.isEmpty(txt)) {
			retString = txt;
		}
		return retString;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_nearby, parent, false); 
		}
		
		final FlightEntity item = getItem(position);
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				listener.navigateMap(item.getLocation(), null, true);
				listener.selectFlightById(item.getUniqueId());
			}
		});
		
		TextView viewCallsign = ViewHolder.get(convertView, R.id.nearbyCallsign);		
		TextView viewReg = ViewHolder.get(convertView, R.id.nearbyRegistration);
		TextView viewRoute = ViewHolder.get(convertView, R.id.nearbyRoute);
		TextView viewAT = ViewHolder.get(convertView, R.id.nearbyAT);
		TextView viewAltSpeed = ViewHolder.get(convertView, R.id.nearbyAltSpeed);
		TextView viewDistance = ViewHolder.get(convertView, R.id.nearbyDistance);
		
		viewCallsign.setText(getViewText(item.getFN()));
		viewReg.setText(getViewText(item.getFAR()));
		viewRoute.setText(getViewText(item.formatORGDST()));
		viewAT.setText(getViewText(item.getFAT()));	
		// Altitude and speed share one line: altitude "A" and speed "B" give "A B", and an empty
		// altitude leaves just "B" with no leading space.
		String text = item.formatAlt(true);
		if (!StringUtils.isEmpty(text)) {
			text += " ";
		}
		text += item.formatSpd(true);		
		viewAltSpeed.setText(getViewText(text));
		viewDistance.setText(context.getString(R.string.distance_from_me) + " " + NumericUtils.formatDist(item.getDistanceFromMe(), true, true));
		
		return convertView;
	}

	
	/**
	 * Orders by getDistanceFromMe ascending, so the closest flight comes first.
	 */
	public class NearbyComparator implements Comparator<FlightEntity> {

		@Override
		public int compare(FlightEntity ent1, FlightEntity ent2) {
			return (ent1.getDistanceFromMe().compareTo(ent2.getDistanceFromMe()));
		}
		
	}
}
