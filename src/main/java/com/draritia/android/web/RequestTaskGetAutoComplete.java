/*
 * Looks up autocomplete suggestions with a GET for one of five categories chosen by opt, and
 * returns the raw reply prefixed with opt and "@@".
 */
package com.draritia.android.web;

import java.net.URLEncoder;

public class RequestTaskGetAutoComplete extends RequestTaskBase {
	private static final String REQ_API_KEY = "autocomplete";
	private String keyword;
	/**
	 * Selects the endpoint: 0 airports, 1 airlines, 2 aircraft, 3 countries, 4 flights; any other
	 * value makes no network call.
	 */
	int opt;

	public RequestTaskGetAutoComplete(IRequestCallbackSimple callback, String keyword, int opt) {
		super(KEY_GET_AUTOCOMPLETE, callback);
		
		this.keyword = keyword;
		this.opt = opt;
	} 

	@Override
	public String doBackgroundWork(String... params) throws Exception {
		String responseString;
		// the keyword goes into the query string, so it is URL-encoded there
		String keyword = URLEncoder.encode(this.keyword, "UTF-8");
		// keyword must be non-null, because URLEncoder.encode throws on null.
		switch (opt) {
		  case 0: responseString = doGetSimple("http://api.flight-data.example/airports/search/?q_airports="+ keyword);
			  break;
		  case 1: responseString = doGetSimple("http://api.flight-service.example/api/airlines/get_airlines?q_airline="+ keyword);
			  break;
		  case 2: responseString = doGetSimple("http://api.flight-data.example/aircraft/search/?q_aircrafts="+ keyword);
			  break;
		  case 3: responseString = doGetSimple("http://api.flight-data.example/countries/search/?q_country="+ keyword);
			  break;
		  case 4: responseString = doGetSimple("http://api.flight-data.example/flights/search/?q_flights="+ keyword);
			  break;
		  default: responseString = "[]";
	  }

		// the option is prefixed so the caller knows which list the result belongs to
		responseString = opt + "@@" + responseString;
		// Example: opt 2 with the reply [{"id":1}] yields "2@@[{"id":1}]"; an unknown opt 9 yields
		// "9@@[]".
		return validateResponse(responseString);
	}
	
	private String validateResponse(String data) throws Exception {
		return data;
	}	
}
