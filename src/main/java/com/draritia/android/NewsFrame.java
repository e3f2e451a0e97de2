/*
 * Fragment that lists airport news and filters it as the user types in a search box. Each text
 * change filters the adapter locally at once. For queries of three or more characters, it also
 * schedules a server request after AppConstants.SEARCH_REQUEST_DELAY, cancelling any pending one,
 * so only a pause in typing sends a request. The response arrives in onComplete, is parsed as a
 * JSON array and loaded into the adapter.
 */
package com.draritia.android;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.draritia.android.adapters.NewsAdapter;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskAirportEvents;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsFrame extends Fragment implements IRequestCallbackSimple {

	private NewsAdapter newsAdapter;
	private IServerCallbackListener listener;
	private SearchView search;

	private Handler postSearchHandler;
	private String currentQuery;
	/**
	 * Reads currentQuery when it runs, not when it is posted, so it sends the latest text; it
	 * checks the three-character minimum again.
	 */
	private Runnable requestSearchData = new Runnable() {
		@Override
		public void run() {
			if (!StringUtils.isEmpty(currentQuery) && currentQuery.length() >= 3) {
				Logger.debug("LOG", "Airport news request started: " + currentQuery);
				TaskManager.execute(new RequestTaskAirportEvents(NewsFrame.this, currentQuery));
			}
		}
	};

	private final SearchView.OnQueryTextListener queryListener =
			new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			// Empty text becomes null. For example, ab turns the spinner off and only filters
			// locally, while abc shows the spinner and schedules a request.
			if (TextUtils.isEmpty(newText))
				currentQuery = null;
			else
				currentQuery = newText;
			boolean requestServer = !StringUtils.isEmpty(currentQuery) && (currentQuery.length() >= 3);
			if (requestServer) {
				listener.setProgressBar(true);
				postSearchHandler.removeCallbacks(requestSearchData);
				postSearchHandler.postDelayed(requestSearchData, AppConstants.SEARCH_REQUEST_DELAY);
			} else
				listener.setProgressBar(false);

			newsAdapter.setFilterString(currentQuery);
			newsAdapter.filterEntries();
			newsAdapter.notifyDataSetChanged();

			// Returning false leaves the SearchView's default handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			Logger.debug("LOG", "query=" + query);
			return false;
		}
	};

	public NewsFrame() {};

    @SuppressLint("ValidFragment")
    public NewsFrame(IServerCallbackListener listener, NewsAdapter adapter) {
		this.listener = listener;
		this.newsAdapter = adapter;
		// The Handler is bound to the constructing thread's looper, so requestSearchData runs on
		// that thread.
		postSearchHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		ListView list = (ListView)rootView.findViewById(R.id.newsListId);
		list.setAdapter(newsAdapter);

		search = (SearchView)rootView.findViewById(R.id.newsSearchId);
		search.setOnQueryTextListener(queryListener);

		return rootView;
	}

	public void updateFragmentView(JSONArray newsArray) {
		Logger.debug("NEWS", "News count received: " + newsArray.length());
		newsAdapter.reloadNews(newsArray);
		if (isVisible())
			newsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart(int key) {}

	@Override
	public void onComplete(int key, String result) {
		// Success and error both turn off the progress bar that onQueryTextChange turned on before
		// scheduling.
		listener.setProgressBar(false);
		populateList(result);
	}

	@Override
	public void onError(int key, String errorMessage)
	{
		listener.setProgressBar(false);
		Logger.debug("LOG","Airport event request error " + errorMessage);
	}

	/**
	 * A result that is not a JSON array is only printed as a stack trace, and the list stays
	 * unchanged.
	 */
	private void populateList(String result)
	{
		try {
			JSONArray newsArray = new JSONArray(result);
			updateFragmentView(newsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
