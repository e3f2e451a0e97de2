// Stand-in for the Google Maps Android API: a fragment holding a map view, written for this project.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private GoogleMap map;

	public MapFragment() {
	}

	/**
	 * Makes a new map view each time; the fragment keeps one GoogleMap, bound to the newest view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
		}
		MapSurface surface = new MapSurface(inflater.getContext(), map);
		map.bind(surface);
		return surface;
	}

	/** Null until onCreateView has run. */
	public GoogleMap getMap() {
		return map;
	}
}
