/*
 * Polls news on a repeating timer. requestNewsDelay posts requestNewsData to a Handler, and that
 * runnable starts a RequestTaskGetNews through TaskManager. Each completion or error schedules the
 * next run after period milliseconds. Replies are parsed as a JSON array and passed to the
 * listener. stop cancels both the pending post and any running task, and the lock keeps scheduling
 * and stopping from interleaving.
 */
package com.draritia.android.server;

import android.os.Handler;

import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskGetNews;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsRequestHelper implements IRequestCallbackSimple {

	private Runnable requestNewsData = new Runnable() {

		@Override
		public void run() {	
			
			Logger.debug("NEWS","Request news");
			activeTask = new RequestTaskGetNews(NewsRequestHelper.this);
			TaskManager.execute(activeTask);
		}
	};

	private IServerCallbackListener listener;
	private RequestTaskGetNews activeTask;
	/**
	 * Held in milliseconds. A new value takes effect at the next rescheduling, because the
	 * onComplete and onError callbacks read it each time.
	 */
	private Integer period;
	private Handler postHandler;
	private ReentrantLock lock;
	
	public NewsRequestHelper(IServerCallbackListener listener, Integer period){
		this.listener = listener;
		// For example, 300 seconds becomes 300000 ms. A null argument throws on unboxing.
		this.period = period*1000;//Seconds to ms
		lock = new ReentrantLock();
		// Handler() binds to the Looper of the constructing thread, so the helper must be built on
		// a thread that has one, and the runnable runs there.
		postHandler = new Handler();
	}

	@Override
	public void onStart(int requestId) {
		
	}

	@Override
	public void onComplete(int requestId, String data) {
		// Rescheduling comes before parsing, so a bad reply still keeps polling. cancelIfRunning
		// also clears activeTask here, even though that task has just finished.
		requestNewsDelay(period);
		
		try {
			listener.onNewsReceived(new JSONArray(data));
		} catch (JSONException e) { 
			Logger.debug("NEWS", "NewsRequestHelper array error " + e.getMessage());
			// Only a parse failure turns the progress bar off here.
			listener.setProgressBar(false);
		}
	
	}

	@Override
	public void onError(int requestId, String errorMessage) {
		requestNewsDelay(period);
		Logger.debug("NEWS", "Get news error " +errorMessage);
	}
	
	private void cancelIfRunning(){
		
		// Removing the pending post first means repeated calls leave exactly one scheduled run.
		postHandler.removeCallbacks(requestNewsData);
		
		if(activeTask != null){
			activeTask.cancel();
			activeTask = null;
		}
	}
	
	public void setPeriod(Integer newPeriod){
		this.period = newPeriod*1000;//Seconds to ms
	}
	
	public void requestNewsDelay(long delayMilis){
		lock.lock();
		try{
			cancelIfRunning();
			
			postHandler.postDelayed(requestNewsData,delayMilis);
		}
		finally{
			lock.unlock();
		}
	}
	
	public void stop(){
		lock.lock();
		try{
			cancelIfRunning();
		}
		finally{
			lock.unlock();
		}		
	}
}
