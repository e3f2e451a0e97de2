/*
 * Fragment that lists nearby items for the current location, fetched by NearbyRequestController
 * and shown by NearbyAdapter. A request starts each time the view is created. The controller
 * reports to onNearbyReceived or onNearbyGetError; both turn off the host's progress bar, and
 * received data goes to the adapter. The listener supplies the location and the progress bar, and
 * is either passed in or taken from the attached activity.
 */
package com.draritia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draritia.android.adapters.NearbyAdapter;
import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.NearbyRequestController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;

import org.json.JSONObject;

public class NearbyFrame extends Fragment implements INearbyCallbackListener {

	private NearbyAdapter adapter;
	private IServerCallbackListener listener;
	private NearbyRequestController nearbyRequestController;


	/**
	 * The system uses this constructor when it recreates the fragment; onAttach then sets up the
	 * listener, adapter and controller.
	 */
	public NearbyFrame() {};

    @SuppressLint("ValidFragment")
    public NearbyFrame(IServerCallbackListener listener) {
		this.listener = listener;
		adapter = new NearbyAdapter(this.listener);
		nearbyRequestController = new NearbyRequestController(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Recreated by the system through the empty constructor: the activity is the listener.
		if (listener == null) {
			listener = (IServerCallbackListener) activity;
			adapter = new NearbyAdapter(listener);
			nearbyRequestController = new NearbyRequestController(this);
		}
	}

	public void requestNearby() {
		// With no location, the request is skipped with only a debug log, and the progress bar is
		// left as it is.
		Location location = listener.getCurrentLocation();
		if (location != null) {
			listener.setProgressBar(true);
			Logger.debug("NEAR", "Nearby request started: " + AppConstants.NEARBY_RADIUS);
			nearbyRequestController.run(location);
		} else
			Logger.debug("NEAR", "Nearby request failed - no location data");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_nearby, container, false);
		ListView list = (ListView)rootView.findViewById(R.id.nearbyListId);
		list.setAdapter(adapter);

		requestNearby();

		return rootView;
	}

	/**
	 * The adapter data is always reloaded, but the list is notified only while the fragment is
	 * visible.
	 */
	public void updateFragmentView(JSONObject nearbyArray) {
		adapter.reloadNearby(nearbyArray);
		if (isVisible())
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onNearbyGetError(String errorMessage) {
		// An error only turns off the progress bar and logs; the list keeps its previous content.
		listener.setProgressBar(false);
		Logger.debug("NEAR","Nearby event request error " + errorMessage);
	}

	@Override
	public void onNearbyReceived(JSONObject nearbyArray) {
		listener.setProgressBar(false);
		Logger.debug("NEAR", "Nearby count received: " + nearbyArray.length());
		updateFragmentView(nearbyArray);
	}


}
