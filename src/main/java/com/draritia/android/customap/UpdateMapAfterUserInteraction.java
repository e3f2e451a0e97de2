/*
 * Callbacks from TouchableWrapper: drag start, and release after a drag or long press.
 */
package com.draritia.android.customap;

public interface UpdateMapAfterUserInteraction {
	public void onUpdateMapAfterUserInteraction();

	public void onStartMapDrag();
}
