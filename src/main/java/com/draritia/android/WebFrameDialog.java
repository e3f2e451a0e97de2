/*
 * Builds a fresh WebView for the given address and shows it as the body of an alert dialog whose
 * OK button only dismisses it.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page, such as the password reset page, in a dialog over the current screen.
 */
public class WebFrameDialog {

	public static void linkRequest(Activity activity, String url) {
		WebView web = new WebView(activity);
		// Keeps followed links inside the dialog's WebView.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
		new AlertDialog.Builder(activity)
				.setView(web)
				.setPositiveButton(R.string.btn_ok, null)
				.show();
	}
}
