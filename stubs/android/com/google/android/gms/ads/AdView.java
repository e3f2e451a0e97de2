// Stand-in for the Google Mobile Ads SDK: a banner view that shows a plain placeholder, written for this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Extends TextView, where the SDK's AdView is a ViewGroup.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows a banner-sized "Ad" placeholder; no ad is fetched. */
	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.rgb(60, 60, 60));
		setBackgroundColor(Color.rgb(235, 235, 235));
		setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
		setVisibility(View.VISIBLE);
	}
}
