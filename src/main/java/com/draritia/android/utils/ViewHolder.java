/*
 * Caches a list row's child views in a SparseArray stored as the row's tag, and animates a pair of
 * panels in or out of view.
 */
package com.draritia.android.utils;

import android.util.SparseArray;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class ViewHolder {

	/**
	 * Finds a child of a list row once and keeps it in the row's tag for the next bind.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View row, int id) {
		// The cast needs the row's tag to be unset or a SparseArray that this method put there;
		// any other tag object fails here with ClassCastException.
		SparseArray<View> holder = (SparseArray<View>) row.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			row.setTag(holder);
		}
		View child = holder.get(id);
		// An id the row lacks also lands here: findViewById returns null, null is stored, and
		// every later call searches again.
		if (child == null) {
			child = row.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}

	/**
	 * Shows or hides the two flight details slides, sliding them in from the bottom and out to it.
	 */
	public static void slideView(View slide, View slide2, boolean show) {
		for (View view : new View[] { slide, slide2 }) {
			// Null views and views already in the wanted state are skipped, so repeating a call
			// doesn't restart their animation.
			if (view == null || (view.getVisibility() == View.VISIBLE) == show) {
				continue;
			}
			view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			// Showing slides from one view-height below up into place; hiding slides down by the
			// height, e.g. 200 px over 300 ms.
			TranslateAnimation animation = show
					? new TranslateAnimation(0, 0, view.getHeight(), 0)
					: new TranslateAnimation(0, 0, 0, view.getHeight());
			animation.setDuration(300);
			view.startAnimation(animation);
		}
	}
}
