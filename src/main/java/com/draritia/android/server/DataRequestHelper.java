package com.draritia.android.server;

import android.os.Handler;

import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskSetDataFilter;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Polls flight data. Once both requests of a run have completed or failed, the next run is
 * scheduled after period.
 */
public class DataRequestHelper implements IRequestCallbackSimple {

	private Runnable requestFlightsData = new Runnable() {

		@Override
		public void run() {	
			
			String cmd = null;
			try
			{
				cmd = listener.getMapBoundary();
				
			}catch (Exception ex)
			{
				Logger.debug("DATA","error executing getMapBoundary "+ ex.getMessage());
			}
			
			if(cmd != null){
				Logger.debug("DATA","Request flights");
				// Two requests go out with the same boundary, differing only in the flag. Both are
				// kept for cancellation.
				pendingTasks = 2;
				airportsTask = new RequestTaskSetDataFilter(DataRequestHelper.this, cmd, true);
				TaskManager.execute(airportsTask);
				flightsTask = new RequestTaskSetDataFilter(DataRequestHelper.this, cmd, false);
				TaskManager.execute(flightsTask);
			}
		}
	};

	private IServerCallbackListener listener;
	private RequestTaskSetDataFilter airportsTask;
	private RequestTaskSetDataFilter flightsTask;
	private int pendingTasks;
	private Integer period;
	private Handler postHandler;
	private ReentrantLock lock;
	
	public DataRequestHelper(IServerCallbackListener listener, Integer period){
		this.listener = listener;
		// Stored in ms, so 30 seconds becomes 30000. A null period throws on unboxing.
		this.period = period*1000;//Seconds to ms
		lock = new ReentrantLock();
		// The Handler binds to the constructing thread's Looper, so this must be built on a thread
		// that has one.
		postHandler = new Handler();
	}

	@Override
	public void onStart(int requestId) {
		
		listener.setProgressBar(true);		
	}

	@Override
	public void onComplete(int requestId, String data) {
		
		listener.setProgressBar(false);
		if (--pendingTasks <= 0)
			requestDataDelay(period);
		// The first character tags the payload: "a{...}" is airport data and "b{...}" flight
		// data. The tag is stripped before it is passed on. An empty string throws on substring.
		boolean isAirports = data.startsWith("a");
		listener.onDataReceived(data.substring(1), new IProcessComplete() {
			
			@Override
			public void onProcessComplete() {
				Logger.debug("RB24", "Data request full processed");
			}
		}, isAirports);
	
	}

	@Override
	public void onError(int requestId, String errorMessage) {
		listener.setProgressBar(false);
		if (--pendingTasks <= 0)
			requestDataDelay(period);
		Logger.debug("DATA", "Get data error " +errorMessage);
	}
	
	private void cancelIfRunning(){
		
		postHandler.removeCallbacks(requestFlightsData);
		
		if(airportsTask != null){
			airportsTask.cancel();
			airportsTask = null;
		}
		if(flightsTask != null){
			flightsTask.cancel();
			flightsTask = null;
		}
		pendingTasks = 0;
	}
	
	public void setPeriod(Integer newPeriod){
		this.period = newPeriod*1000;//Seconds to ms
	}
	
	/**
	 * The lock keeps cancel and post together, so only one run is ever pending.
	 */
	public void requestDataDelay(long delayMilis){
		lock.lock();
		try{
			cancelIfRunning();
			
			postHandler.postDelayed(requestFlightsData,delayMilis);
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
