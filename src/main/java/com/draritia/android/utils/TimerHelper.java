/*
 * Repeats a task on the main looper through a self-reposting Runnable; start restarts the schedule
 * and stop cancels it.
 */
package com.draritia.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.draritia.android.interfaces.IProcessComplete;

/**
 * Runs a task on the UI thread after a delay and then every period until stopped.
 */
public class TimerHelper {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IProcessComplete task;
	private final long delay;
	private final long period;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Reposting before the task runs keeps the period steady and lets the task call
			// stopMoveTimer to cancel the next tick.
			handler.postDelayed(this, period);
			task.onProcessComplete();
		}
	};

	public TimerHelper(IProcessComplete task, long delay, long period) {
		this.task = task;
		this.delay = delay;
		this.period = period;
	}

	public void startMoveTimer() {
		// Clearing first means a second start never runs two schedules at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, delay);
	}

	public void stopMoveTimer() {
		handler.removeCallbacks(tick);
	}
}
