/*
 * Puts the map's own view inside a TouchableWrapper so touches on the map reach an
 * UpdateMapAfterUserInteraction listener, which can be supplied before or after the view exists.
 */
package com.draritia.android.customap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class CustomMapFragment extends MapFragment {

	public View mOriginalContentView;

	public TouchableWrapper mTouchView;

	private UpdateMapAfterUserInteraction updateMapAfterUserInteraction;

	/**
	 * Android uses this no-argument constructor when it recreates the fragment; the listener stays
	 * null until setUpdateMapAfterUserInteraction is called.
	 */
	public CustomMapFragment() {

	}

	public CustomMapFragment(UpdateMapAfterUserInteraction updateMapAfterUserInteraction) {
		super();
		this.updateMapAfterUserInteraction = updateMapAfterUserInteraction;
	}

	public void setUpdateMapAfterUserInteraction(UpdateMapAfterUserInteraction updateMapAfterUserInteraction) {
		this.updateMapAfterUserInteraction = updateMapAfterUserInteraction;
		// Before onCreateView the wrapper is null, so the listener is only stored and handed over
		// there.
		if (mTouchView != null)
			mTouchView.setUpdateMapAfterUserInterection(updateMapAfterUserInteraction);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
		mTouchView = new TouchableWrapper(getActivity());
		mTouchView.setUpdateMapAfterUserInterection(updateMapAfterUserInteraction);
		mTouchView.addView(mOriginalContentView);
		return mTouchView;
	}

	@Override
	public View getView() {

		// Returns the map view, not the wrapper.
		return mOriginalContentView;
	}

}
