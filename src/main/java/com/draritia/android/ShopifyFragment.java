/*
 * Shows the shop page, whose address comes from the shop_url string resource, in a WebView inside
 * the fragment's layout.
 */
package com.draritia.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The shop's web page.
 */
public class ShopifyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shop, container, false);
		WebView web = (WebView) rootView.findViewById(R.id.shopWebViewId);
		// Without a client the WebView hands links to an outside browser; this keeps navigation
		// inside the fragment.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getString(R.string.shop_url));
		return rootView;
	}
}
