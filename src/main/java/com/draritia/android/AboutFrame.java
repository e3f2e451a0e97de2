/*
 * Inflates the about screen and fills in the application name and the version name read from the
 * package manager, falling back to "N/A" when the package lookup fails.
 */
package com.draritia.android;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The application's name and version.
 */
public class AboutFrame extends Fragment {

	/**
	 * The framework recreates fragments through this no-argument constructor, so it must stay
	 * public and empty.
	 */
	public AboutFrame() {
	}

	/**
	 * The context is the hosting activity, which the fragment reaches through getActivity().
	 */
	@SuppressLint("ValidFragment")
	public AboutFrame(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False leaves attaching the view to the container up to the fragment manager.
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		String version = "N/A";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) rootView.findViewById(R.id.aboutNameId)).setText(R.string.app_name);
		((TextView) rootView.findViewById(R.id.aboutVersionId)).setText("Version " + version);
		return rootView;
	}
}
