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

	private Context context;

	public AboutFrame() {
	}

	@SuppressLint("ValidFragment")
	public AboutFrame(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		Context ctx = context != null ? context : getActivity();
		String version = "N/A";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) rootView.findViewById(R.id.aboutNameId)).setText(R.string.app_name);
		((TextView) rootView.findViewById(R.id.aboutVersionId)).setText("Version " + version);
		return rootView;
	}
}
