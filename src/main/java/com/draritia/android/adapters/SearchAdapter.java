/*
 * Fills a list with search results, choosing for each row a layout and a secondary text from the
 * item's entity type code, and showing rows of type -1 as disabled. getLayout maps the type to a
 * layout resource, getView inflates that layout and fills its views, and isEnabled repeats the
 * same -1 test so the list and the row view agree. The adapter reads the list it was given
 * directly, so callers change that list and then call Invalidate to redraw.
 */
package com.draritia.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.R;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.web.DownloadImageLogoTask;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class SearchAdapter extends BaseAdapter {
	private ArrayList<SearchResultEntity> mData = new ArrayList<SearchResultEntity>();

	Context context;

	/**
	 * The listener must also be a Context, because it is cast to one to reach the layout inflater;
	 * any other implementation throws ClassCastException here.
	 */
	public SearchAdapter(ArrayList<SearchResultEntity> data, IServerCallbackListener listener) {
		context = (Context) listener;
		// The caller's list is kept, not copied, so later edits to it appear after
		// notifyDataSetChanged.
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public SearchResultEntity getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever items are inserted or removed.
		return position;
	}

	public String getType(int position) {
		SearchResultEntity entity = getItem(position);
		// The first true test wins, so an entity that reports several kinds gets the earliest
		// label in this chain; if none is true the result is an empty string.
		return entity.isAircraft() ? "Aircraft" : entity.isAirline() ? "Airline" : entity.isAirport() ? "Airport"
				: entity.isFlight() ? "Flight" : entity.isCountry() ? "Country" : "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultEntity sr = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(getLayout(sr), parent, false);
		TextView type = null;
		ImageView image = null;
		int entityType = sr.getEntityType();
		// Type 3, type -1 and any other code leave both type and image null, so only the name is
		// filled.
		switch (entityType) {
		case 0:
			type = ((TextView) (row.findViewById(R.id.coicao)));
			break;
		case 1:
			type = ((TextView) (row.findViewById(R.id.coicao)));
			image = ((ImageView) (row.findViewById(R.id.imageLogo)));
			break;
		case 2:
			type = ((TextView) (row.findViewById(R.id.coicao)));
			break;
		case 4:
			type = ((TextView) (row.findViewById(R.id.coicao)));
			break;
		case -1:
			break;
		}

		TextView name = ((TextView) (row.findViewById(R.id.textName)));

		name.setText(getItem(position).getName());
		if (type != null) {
			if (entityType == 0) {
				type.setText(sr.getCoicao());
			} else if (entityType == 1) {
				String text = "";
				// A missing value may arrive as the text "null", so it is treated like an empty
				// string; these getters are expected to return non-null strings.
				if (!sr.getCoicao().isEmpty() && !sr.getCoicao().equals("null")) {
					text += sr.getCoicao();
				}
				// For example, coicao "ABC" and flt_by "X" give "ABC  (X)"; with no coicao the
				// text starts with two spaces.
				type.setText(String.format("%s  (%s)", text, sr.getFlt_by()));
			} else if (entityType == 2) {
				String text = "";
				if (!sr.getFat().isEmpty() && !sr.getFat().equals("null")) {
					text += sr.getFat();
				}
				type.setText(text);
			} else if (entityType == 4) {
				// Adds origin codes, then destination codes, each part only when present: orgi
				// "A", org "B", dsti "C" and dst "D" give "A/B -> C/D", and only org and dst give
				// "/B/D".
				String text = "";
				if (!sr.getOrgi().isEmpty() && !sr.getOrgi().equals("null")) {
					text += sr.getOrgi();
				}
				if (!sr.getOrg().isEmpty() && !sr.getOrg().equals("null")) {
					text += "/" + sr.getOrg();
				}
				if (!sr.getDsti().isEmpty() && !sr.getDsti().equals("null")) {
					text += " -> " + sr.getDsti();
				}
				if (!sr.getDst().isEmpty() && !sr.getDst().equals("null")) {
					text += "/" + sr.getDst();
				}
				type.setText(text);
			}
		}

		if (image != null) {
			// The logo is fetched asynchronously into this row's ImageView.
			new DownloadImageLogoTask(image).execute(sr.getUrl());
		}
		
		// Type -1 rows are drawn disabled, matching isEnabled below.
		row.setEnabled(sr.getEntityType() != -1);
		
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).getEntityType() != -1;
	}

	public void Invalidate(ArrayList<SearchResultEntity> aux) {
		// Redraws from the list passed to the constructor, so that list must already hold the new
		// results.
		notifyDataSetChanged();
	}

	public int getLayout(SearchResultEntity sr) {
		int entityType = sr.getEntityType();
		int layoutId;
		// Types 0, 2 and 4 share the airport layout; -1 and any unknown code fall back to the
		// plain search row.
		switch (entityType) {
		case 0:
			layoutId = R.layout.search_airport;
			break;
		case 1:
			layoutId = R.layout.search_airline;
			break;
		case 2:
			layoutId = R.layout.search_airport;
			break;
		case 3:
			layoutId = R.layout.search_flight;
			break;
		case 4:
			layoutId = R.layout.search_airport;
			break;
		case -1:
			layoutId = R.layout.search_row;
			break;
		default:
			layoutId = R.layout.search_row;
		}
		return layoutId;
	}

}
