package com.draritia.android.customap;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Reports map drags to the listener while still passing every event on to the map.
 */
public class TouchableWrapper extends FrameLayout {
	private static final long SCROLL_TIME = 200L;// 200 Milliseconds
	private UpdateMapAfterUserInteraction updateMapAfterUserInteraction;
	private long lastTouched = 0;
	private boolean moving = false;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public TouchableWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInteraction updateMapAfterUserInteraction) {
		this.updateMapAfterUserInteraction = updateMapAfterUserInteraction;
	}

	/**
	 * The listener must be set before the first move or release event, because it is called
	 * without a null check.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moving) {
				// this is where we detect whether the user is
				// scrolling the map for the first time
				moving = true;
				updateMapAfterUserInteraction.onStartMapDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
			// we check the timespan between touching down
			// and the user releasing the screen
			long currentTime = SystemClock.uptimeMillis();
			// Fires after a drag, or after a hold longer than 200 ms. Down at 1000 and up at 1250
			// gives 250 and fires; a 150 ms tap without movement does not fire.
			if (moving || (currentTime - lastTouched) > SCROLL_TIME) {
				// it has been a scroll (no touch)
				updateMapAfterUserInteraction.onUpdateMapAfterUserInteraction();
				// now be ready for a new scroll
				moving = false;
			}
			break;
		}
		// Always forwards the event, so the map still handles the gesture itself.
		return super.dispatchTouchEvent(ev);
	}
}
