/*
 * Keeps a rolling list of takeoff and landing news, with the newest batches first, and shows a
 * filtered subset of it. reloadNews parses each batch, drops events whose id appeared in any
 * earlier batch, puts the rest in front, trims the list and re-runs filterEntries. getCount and
 * getItem read only the filtered list. A change made with setFilterString takes effect only after
 * filterEntries is called.
 */
package com.draritia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.entity.NewsEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsAdapter extends BaseAdapter {

	private Context context;
	private IServerCallbackListener listener;
	private ArrayList<NewsEntity> list;
	private ArrayList<NewsEntity> listFiltered;
	private String filterString;
	
	/**
	 * Holds every event id ever accepted and is never cleared, so an event stays excluded even
	 * after trimming drops it from the list.
	 */
	private TreeSet<Integer> eventIds;
	
	public NewsAdapter(IServerCallbackListener lst) {
		this.context = (Context)lst;
		this.listener = lst;
		this.list = new ArrayList<NewsEntity>();
		this.eventIds = new TreeSet<Integer>();
		this.listFiltered = new ArrayList<NewsEntity>();
		this.filterString = "";
	}
	
	public void reloadNews(JSONArray newsArray) {
		ArrayList<NewsEntity> listTemp = new ArrayList<NewsEntity>();
		if (newsArray != null) {
			try {
				for (int i=0; i < newsArray.length(); i++) {
					// Each element is itself an array, which NewsEntity parses.
					NewsEntity entity = new NewsEntity(newsArray.getJSONArray(i));
					if (!eventIds.contains(entity.getEventid())) {
						eventIds.add(entity.getEventid());
						listTemp.add(entity);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The new batch goes in front and keeps its own server order.
			list.addAll(0,listTemp);
			// Drop the oldest entries beyond index MAX_NEWS_ITEMS_STORE
			for (int i = list.size() -1; i > AppConstants.MAX_NEWS_ITEMS_STORE; i--) {
				list.remove(i);
			}
			filterEntries();
		}
	
	}
	
	public void filterEntries() {
		listFiltered.clear();
		List<String> searchItems = new ArrayList<String>();
		if (!StringUtils.isEmpty(filterString)) {
			// Spaces are removed and commas split the filter, so "LHR, JFK" becomes LHR and JFK.
			searchItems = Arrays.asList(filterString.replace(" ", "").split(","));
		} 
		for (NewsEntity entity: list) {
			if (searchItems.size() > 0 && !StringUtils.isEmpty(filterString)) {
				String location = "";
				String locIata = "";
				// Takeoff news is matched on the takeoff airport and landing news on the landing
				// airport. A missing value stays "".
				if (entity.isTakeOff()) {
					if (!StringUtils.isEmpty(entity.getAirport_takeoff())) {
						location = entity.getAirport_takeoff();
					}
					if (!StringUtils.isEmpty(entity.getAirport_takeoff_iata())) {
						locIata = entity.getAirport_takeoff_iata();
					}					
				} else {
					if (!StringUtils.isEmpty(entity.getAirport_landing())) {
						location = entity.getAirport_landing();
					}
					if (!StringUtils.isEmpty(entity.getAirport_landing_iata())) {
						locIata = entity.getAirport_landing_iata();
					}					
				}
				// An entry matches on an exact hit between its name or code and a filter term, or
				// when its name or code starts with the whole raw filter. With "LHR, JFK", a
				// landing at JFK matches exactly. The prefix test only helps a single partial
				// term, such as "JF" matching "JFK".
				if ( (searchItems.contains(location) || searchItems.contains(locIata)) ||
					  (location.startsWith(filterString) || locIata.startsWith(filterString)) 						
					) {
					listFiltered.add(entity);
				}
			} else {
				listFiltered.add(entity);
			}
			// Stops once MAX_NEWS_ITEMS_SHOW entries are collected; later entries are not checked.
			if (listFiltered.size() >= AppConstants.MAX_NEWS_ITEMS_SHOW) {
				break;
			}
		}
	}
	
	@Override
	public int getCount() {
		return listFiltered.size();
	}

	@Override
	public NewsEntity getItem(int position) {		
		return listFiltered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_news, parent, false); 
		}
		
		final NewsEntity item = getItem(position);
		
		TextView viewText = ViewHolder.get(convertView, R.id.newsTextId);
		TextView icaoText = ViewHolder.get(convertView, R.id.newsICAOId);
		ImageView imageNews = ViewHolder.get(convertView, R.id.newsImageId);
		
		viewText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Logger.debug("RB24","News click airport: " + (item.isTakeOff()? item.getAirport_takeoff() : item.getAirport_landing()));
				listener.navigateMap(item.getLocation(), null, false);
			}
		});

		String fromto = "";
		// Shown when the relevant airport is missing.
		String airport = "N/A";
		int id = R.string.takeoff_text;
		String timestamp;
		if (item.isTakeOff()) {
			if (!StringUtils.isEmpty(item.getOrigin_decoded())) {
				fromto = " from " + item.getOrigin_decoded(); 			
			}
			if (!StringUtils.isEmpty(item.getAirport_takeoff())) {
				airport = item.getAirport_takeoff();
			}			
			id = R.string.takeoff_text;
			timestamp = item.getTimestamp_takeoff();
			imageNews.setImageResource(R.drawable.depart2x);
		} else {
			if (!StringUtils.isEmpty(item.getDestination_decoded())) {
				fromto = " at " + item.getDestination_decoded(); 			
			}
			if (!StringUtils.isEmpty(item.getAirport_landing())) {
				airport = item.getAirport_landing();
			}			
			id = R.string.landing_text;
			timestamp = item.getTimestamp_landing();
			imageNews.setImageResource(R.drawable.land2x);
		}
		// The chosen string resource takes three values in order: the flight number, the from/at
		// phrase (possibly empty), and the time from the takeoff or landing timestamp.
		String data = String.format(context.getResources().getString(id), item.getFnumber(), fromto, StringUtils.getSimpleTime(timestamp));
		viewText.setText(data);
		icaoText.setText(airport);

		return convertView;
	}

	public String getFilterString() {
		return filterString;
	}

	/**
	 * Does not refilter, so call filterEntries afterwards.
	 */
	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}
	
}
