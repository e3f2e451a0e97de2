/*
 * Searches by keyword in a numbered category. Categories 1, 2 and 4 POST to the flights endpoint,
 * 1 as airline and 2 and 4 as flightid; category 3 GETs a country lookup. The reply is logged and
 * returned prefixed directly with the category number.
 */
package com.draritia.android.web;

import com.draritia.android.utils.Logger;

import java.net.URLEncoder;

public class RequestTaskGetSearch extends RequestTaskBase {

	private static final String REQ_API_KEY = "search";
	private String keyword;
	private int category;

	public RequestTaskGetSearch(IRequestCallbackSimple callback, String keyword, int category) {
		super(KEY_GET_SEARCH, callback);
		
		this.keyword = keyword;
		this.category = category;
	}
	
	@Override
	public String doBackgroundWork(String... params) throws Exception {
		String responseString = "";
		// the keyword goes into form data or the query string, so it is URL-encoded there
		String keyword = URLEncoder.encode(this.keyword, "UTF-8");
		// Example: category 3 with the reply [..] returns "3[..]", with no separator. An unlisted
		// category such as 7 makes no call and returns just "7".
		switch (category) {
			case 1: responseString = doPostSimple("http://api.flight-data.example/flights", "airline="+ keyword);
				break;
			case 2: responseString = doPostSimple("http://api.flight-data.example/flights", "flightid="+ keyword);
				break;
			case 4: responseString = doPostSimple("http://api.flight-data.example/flights", "flightid="+ keyword);
				break;
			case 3: responseString = doGetSimple("http://api.flight-service.example/countries/searchLatLng?q_country="+ keyword);
				break;
		}
		// the search type is prefixed so the caller can tell the results apart
		return category + validateResponse(responseString);
	}
	
	private String validateResponse(String data) throws Exception {
		Logger.debug("RB24", "Search " + data);
		return data;
	}	
}
