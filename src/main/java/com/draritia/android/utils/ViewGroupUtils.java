/*
 * Detaches a view from its parent, and does nothing when the parent is absent or isn't a
 * ViewGroup.
 */
package com.draritia.android.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

	public static void removeView(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
