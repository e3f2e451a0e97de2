/*
 * Lists favourites through a FavouritesAdapter that reports to an IServerCallbackListener. The
 * listener comes from the constructor or, after the no-argument constructor, from the host
 * activity in onAttach. The adapter reloads when the view is created, on resume and on
 * updateFragmentView.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draritia.android.adapters.FavouritesAdapter;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.ShowHintOnce;

public class FavouritesFrame extends ListFragment {
	
	private FavouritesAdapter adapter;
	private IServerCallbackListener listener;
	
	/**
	 * Used when the system recreates the fragment; onAttach then takes the activity as listener.
	 */
	public FavouritesFrame(){
	}
	
	public FavouritesFrame(IServerCallbackListener listener){
		this.listener=listener;
		adapter = new FavouritesAdapter(listener);
		setListAdapter(adapter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs only when no listener was given. The host activity must implement
		// IServerCallbackListener, or the cast throws ClassCastException.
		if (listener == null) {
			listener = (IServerCallbackListener) activity;
			adapter = new FavouritesAdapter(listener);
			setListAdapter(adapter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
		Logger.debug("FAV","Favorites onCreateView");
		adapter.reloadFavourites();
		return rootView;
	}
	
	public void updateFragmentView(){
		adapter.reloadFavourites();
		// The data is reloaded either way, but the list refreshes now only while visible; onResume
		// reloads it again later.
		if(isVisible())
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onPause(){
		Logger.debug("FAV","Favorites onPause");
		super.onPause();
	}
	
	@Override
    public void onResume() {
		Logger.debug("FAV","Favorites onResume");
		adapter.reloadFavourites();
		super.onResume();
	}
	
	
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ShowHintOnce.showFavoritesHint(getActivity());
	}
	
}
