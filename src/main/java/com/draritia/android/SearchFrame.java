/*
 * A fragment that shows a search field and a result list. Text changes are debounced, and each
 * query of two or more characters sends five autocomplete requests. Each reply is rewritten into a
 * JSON array of arrays and appended to the shared data list, with a header row before each
 * category. Tapping a row either centres the map on an airport directly or sends a search request,
 * and onComplete parses that reply to move the map and load flights through the listener. The
 * listener must be set by the constructor or onAttach, and onCreateView must build the adapter,
 * before any callback runs.
 */
package com.draritia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.draritia.android.adapters.SearchAdapter;
import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TaskManager;
import com.draritia.android.web.IRequestCallbackSimple;
import com.draritia.android.web.RequestTaskBase;
import com.draritia.android.web.RequestTaskGetAutoComplete;
import com.draritia.android.web.RequestTaskGetSearch;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request tasks created here get this fragment as their callback, and they report through onStart,
 * onComplete and onError with a key that separates search replies from autocomplete replies.
 */
public class SearchFrame extends Fragment implements IRequestCallbackSimple{

	private SearchView search;
	private ArrayList<SearchResultEntity> data;
	private SearchAdapter adapter;
	private Handler postSearchHandler;
	private int count=0;
	private IServerCallbackListener listener;
	/**
	 * Background image applied in onCreateView only when it is non-null.
	 */
	private Bitmap bg;
	/**
	 * Null while the field is empty. It is set on every text change and read later by the delayed
	 * requestSearchData.
	 */
	private String currentQuery;
	/**
	 * Entity type of the last row appended. The value -1 means none yet, so the first result of a
	 * query always gets a header. It carries over between the five replies of one query and is
	 * reset by each new search.
	 */
	private int prev=-1;
	
	/**
	 * The platform recreates fragments through this constructor, which leaves bg null; onAttach
	 * takes the activity as listener.
	 */
	public SearchFrame(){
		this(null, null);
	}
    	
	/**
	 * The data list is created once here and afterwards only cleared and appended to, never
	 * replaced. This keeps the adapter and populateList working on the same list.
	 */
	public SearchFrame(IServerCallbackListener listener, Bitmap b){
		this.listener = listener;
		postSearchHandler= new Handler();
		data = new ArrayList<SearchResultEntity>();
		bg=b;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener passed to the constructor takes precedence. Otherwise the activity must
		// implement IServerCallbackListener, or this cast throws ClassCastException.
		if (listener == null)
			listener = (IServerCallbackListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
     	
		// requestSearchData and populateList both call adapter.Invalidate, so they rely on
		// onCreateView having run before them.
		adapter = new SearchAdapter(data, listener);   
   
        ListView list = (ListView) rootView.findViewById(R.id.searchListId);
        list.setAdapter(adapter);
        
		if (bg!=null){
			BitmapDrawable d=new BitmapDrawable(getResources(), bg);
			rootView.setBackgroundDrawable(d);
		}
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        		SearchResultEntity searchEnt = adapter.getItem(position);


        		TreeMap<String, AirportEntity> airports;
        		LatLng pos;
        		// Airline rows send their coicao code, aircraft and flight rows send their id, and
        		// country rows send the country name, each with its type number. onComplete later
        		// reads the reply's category from its first character.
        		switch(searchEnt.getEntityType()){
	        		case 1:{ // airline
	        			TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, searchEnt.getCoicao(),1));
	        		}	
	        		break;
	        		case 2:{ // aircraft
	        			TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, String.valueOf(searchEnt.getId()),2));
	        		}
	        		break;
	        		case 3:{ // country
	        			TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, searchEnt.getCountry(),3));
	        		}
	        		break;
	        		case 0:{ // airport
	        			// An airport needs no server call: a one-entry airport map is built from
	        			// the row's coordinates and the map is centred at zoom 8.
	        			pos = new LatLng(searchEnt.getLatitude(),searchEnt.getLongitude());
	        			
	        			AirportEntity ae = new AirportEntity();
	        			ae.setVisible(true);
	        			ae.setLocation(pos);
	        			airports= new TreeMap<String, AirportEntity>();
	        			airports.put("airport", ae);
	        			listener.setAirportList(airports);
	        			
	        			listener.navigateMap(pos,8f, false);
	        		}
	        		// nothing is requested, so no progress is shown
	        		return;
	        		case 4:{ // flight
	        			TaskManager.execute(new RequestTaskGetSearch(SearchFrame.this, String.valueOf(searchEnt.getId()),4));
	        		}
	        		break;
	        		default:
        		}
        		
        		// The progress indicator stays on until onComplete or onError clears it for the
        		// request just sent.
        		listener.setProgressBar(true);
        		
        	}
         });

		search = (SearchView) rootView.findViewById(R.id.searchSearchId);
		search.setOnQueryTextListener(queryListener);
    	
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
	        InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		
		search.requestFocus();
        
		return rootView;
	}
	
	private Runnable requestSearchData = new Runnable() {
		@Override
		public void run() {

			// Old rows are dropped and prev is reset before the new requests go out, so the first
			// reply starts with a fresh header.
			data.clear();
			prev=-1;
			adapter.Invalidate(data);
			
			// A query of fewer than two characters clears the list instead: populateList(null)
			// only refreshes the adapter with the now empty data.
			if (!StringUtils.isEmpty(currentQuery) && currentQuery.length()>=2){

				Logger.debug("LOG", "Search request started: "+currentQuery);
				
				// Sends five autocomplete requests, with indexes 0 to 4. Each reply arrives
				// separately as KEY_GET_AUTOCOMPLETE and is appended to data by populateList.
				for (int i=0;i<5;i++){
					TaskManager.execute(new RequestTaskGetAutoComplete(SearchFrame.this,currentQuery, i));
				}
			}else{
				populateList(null);
			}
			
		}
	};
	
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			
			// An empty field becomes null, so the runnable treats it as no query.
			if (TextUtils.isEmpty(newText))
				currentQuery=null;
			else
				currentQuery=newText;
			
			// The progress indicator is shown only from three characters, although requests are
			// sent from two.
			if (!StringUtils.isEmpty(currentQuery) && currentQuery.length()>=3){
				listener.setProgressBar(true);
			}else{
				listener.setProgressBar(false);
			}
			
	    	// Debounce: each keystroke cancels the pending search and reschedules it. Only text
	    	// left unchanged for SEARCH_REQUEST_DELAY is searched.
	    	postSearchHandler.removeCallbacks(requestSearchData);
	    	postSearchHandler.postDelayed(requestSearchData, AppConstants.SEARCH_REQUEST_DELAY);
	    	
			// Returning false leaves the SearchView's default handling of text changes in place.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting does nothing extra here; searching is driven only by text changes.
			return false;
		}
	};

	@Override
	public void onStart(int key) {
		
	}

	@Override
	public void onComplete(int key, String result) {
		
		String s;
	    int category;
	    TreeMap<Integer,FlightEntity> flights;
	    LatLngBounds.Builder bounds;
	    FlightEntity flight;

	    LatLng pos;
	    
		// Cleared for every reply key, including each of the five autocomplete replies.
		listener.setProgressBar(false);
		
		
		
		switch (key){
		// Other keys than a search or autocomplete reply are ignored.
		case RequestTaskBase.KEY_GET_SEARCH:{ // search result
			JSONObject o;
			try{
				// first character is the result category digit
				category = result.charAt(0) - '0';
				s = result.substring(1);
				
				bounds = new LatLngBounds.Builder();
				JSONObject obj = new JSONObject(s);
				FlightEntity lastflight = null;
				switch (category){
					case 4:
					case 1:
					case 2:
						flights = new TreeMap<Integer,FlightEntity>();
						
						// Each object-valued key is parsed as one flight, and keys with other
						// values are skipped.
						Iterator<String> keys = obj.keys();
						while(keys.hasNext()) {
					        String key1 = keys.next();
					        
					        try{
						        Object value = obj.get(key1);
						        if (value instanceof JSONObject) {
						            try{
						            	// If building the flight throws, flight falls back to the
						            	// previous one, so put reuses that flight's uniqueId and
						            	// the TreeMap still holds one entry for it. A failure in
						            	// bounds.include still keeps the flight. lastflight ends
						            	// as the last flight that parsed, or null.
						            	flight = new FlightEntity((JSONObject)value);
						            	try{
						            		bounds.include(flight.getLocation());
						            	}catch (Exception e){
						            		e.printStackTrace();
						            	}
						            }catch (Exception e){
						            	flight = lastflight;
						            	e.printStackTrace();
						            }
						            
						            if (flight!=null)
						            	flights.put(flight.getUniqueId(), flight);
						            
						            lastflight = flight;
						        }
					        }catch(JSONException e){}
					    } 
						
						// a reply without a usable flight has nothing to show
						if (lastflight == null){
							showUnableToLocate();
						}else if (category == 1){
							// Airline results zoom to 5 on the last flight, and when more than one
							// flight came back they fit the map to all collected positions.
							listener.navigateMap(lastflight.getLocation(),5f, false);
							if (flights.size()>1)
								listener.navigateMapBoundries(bounds);
							listener.setFlightsList(flights);
						}else if (category == 4 || category == 2){
							// Flight and aircraft results zoom to 7 and select the last flight
							// parsed.
							listener.navigateMap(lastflight.getLocation(),7f, false);
							listener.setFlightsList(flights);
							listener.selectFlightById(lastflight.getUniqueId());
						}
						break;
					case 3:
						
						
						// The reply must hold center, bounds.northeast and bounds.southwest, each
						// with lat and lng. Every value is read before the map moves, so a missing
						// key throws JSONException and leaves the map unchanged.
						o=obj.getJSONObject("center");
						pos=new LatLng(o.getDouble("lat"), o.getDouble("lng"));
						
						obj=obj.getJSONObject("bounds");
						
						o=obj.getJSONObject("northeast");
						LatLng latnorth = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
						bounds.include(latnorth);
						
						o=obj.getJSONObject("southwest");
						LatLng latsouth = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
						bounds.include(latsouth);
						
						listener.navigateMap(pos,7f, false);
						listener.navigateMapBoundries(bounds);
						
						break;
				}
		    }catch(JSONException e){
		    	// A parse failure is only logged, with no toast. A first character that is not a
		    	// listed digit matches no case, and nothing is shown.
		    	e.printStackTrace();
		    }
			break;
		}
		case RequestTaskBase.KEY_GET_AUTOCOMPLETE:{ // autocomplete result
			// Up to five of these arrive per query, each appending its rows to data.
			populateList(result);
			break;
		}
		default:
			
		}
	}
	
	/**
	 * Modal notice with one OK button, which only dismisses it.
	 */
	private void showDialogNoFAA(){
		new AlertDialog.Builder(getActivity())
		.setIcon(null).setTitle("FAA Data Disabled")
		.setMessage("To see this flight, you must turn on FAA data in the settings.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	private void showUnableToLocate(){
		Toast.makeText(getActivity(), R.string.unable_to_locate, Toast.LENGTH_SHORT).show();
	}

	
	@Override
	public void onError(int key, String errorMessage) {
		// The progress indicator is cleared for any key. Only a failed search shows the toast; a
		// failed autocomplete is only logged, and rows from the other replies stay.
		listener.setProgressBar(false);
		switch (key){
		
		case RequestTaskBase.KEY_GET_SEARCH:{
			showUnableToLocate();
			break;
		}
		}
		Logger.debug("LOG", "Search/Autocomplete error "+errorMessage);
	}
	
	
	
	/**
	 * A null or empty result only refreshes the adapter. Otherwise the category before "@@" picks
	 * a rewrite that turns the reply's JSON object into a JSON array of arrays. The field order of
	 * each rewrite is what the matching SearchResultEntity init method reads. Rows are then
	 * appended under category headers.
	 */
	private void populateList(String result){
		
		
		
		if (!StringUtils.isEmpty(result)){
			try{
				JSONArray words;
				
				// "<category>@@<json>"
				String[] results= result.split("@@");
				int category=Integer.parseInt(results[0]);
				
				// Each value's country becomes a one-element array. For example,
				// {"a":{"country":"X"}} becomes [["X"]].
				if (category==3){
					JSONObject newobj=new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					results[1]="";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							   if (results[1].isEmpty()){
								   results[1]+="[";
							   } else {
								   results[1]+=",";
							   }
							    results[1]+= String.format("[%s]", 
							    		JSONObject.quote(newobj.getJSONObject(key).getString("country"))
							    );
						} catch (JSONException e) {}
					}
					results[1]+= "]";
				}else if (category==1){
					JSONObject newobj=new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					results[1]="";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
						   Object value = newobj.get(key);
						   if (value instanceof JSONObject) {
							   if (results[1].isEmpty()){
								   results[1]+="[";
							   } else {
								   results[1]+=",";
							   }
							    // Airline row order: coicao, coiata, airline name, flt_by as a
							    // bare number, then url.
							    results[1]+= String.format("[%s,%s,%s,%s,%s]", 
							    		JSONObject.quote(((JSONObject) value).getString("coicao")),
							    		JSONObject.quote(((JSONObject) value).getString("coiata")),
							    		JSONObject.quote(((JSONObject) value).getString("airline")),
							    		((JSONObject) value).getInt("flt_by"),
							    		JSONObject.quote(((JSONObject) value).getString("url"))
							    );
						   }
						} catch (JSONException e) {}
					}
					results[1]+= "]";
				}else if (category==0){
					JSONObject newobj=new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					results[1]="";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
						   Object value = newobj.get(key);
						   if (value instanceof JSONObject) {
							   if (results[1].isEmpty()){
								   results[1]+="[";
							   } else {
								   results[1]+=",";
							   }
							    // Airport row order: icao, iata, airport name, then latitude and
							    // longitude as bare numbers, which
							    // SearchResultEntity.initAirportJSON reads.
							    results[1]+= String.format("[%s,%s,%s,%s,%s]", 
							    		JSONObject.quote(((JSONObject) value).getString("icao")),
							    		JSONObject.quote(((JSONObject) value).getString("iata")),
							    		JSONObject.quote(((JSONObject) value).getString("airport")),
							    		((JSONObject) value).getDouble("lat"),
							    		((JSONObject) value).getDouble("lng")
							     );
						   }
						} catch (JSONException e) {}
					}
					results[1]+= "]";
				}else if (category==2){
					JSONObject newobj=new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					results[1]="";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
						   Object value = newobj.get(key);
						   if (value instanceof JSONObject) {
							   if (results[1].isEmpty()){
								   results[1]+="[";
							   } else {
								   results[1]+=",";
							   }
							    // Aircraft row order: uid as a bare number, then fat and far.
							    results[1]+= String.format("[%s,%s,%s]", 
							    		((JSONObject) value).getInt("uid"),
							    		JSONObject.quote(((JSONObject) value).getString("fat")),
							    		JSONObject.quote(((JSONObject) value).getString("far"))
							    );
						   }
						} catch (JSONException e) {}
					}
					results[1]+= "]";
				}else if (category==4){
					JSONObject newobj=new JSONObject(results[1]);
					Iterator<String> iter = newobj.keys();
					results[1]="";
					while (iter.hasNext()) {
						String key = iter.next();
						try {
						   Object value = newobj.get(key);
						   if (value instanceof JSONObject) {
							   if (results[1].isEmpty()){
								   results[1]+="[";
							   } else {
								   results[1]+=",";
							   }
							    // Flight row order: uid, then fn, fni, org, orgi, dst and dsti as
							    // quoted strings.
							    results[1]+= String.format("[%s,%s,%s,%s,%s,%s,%s]", 
							    		((JSONObject) value).getInt("uid"),
							    		JSONObject.quote(((JSONObject) value).getString("fn")),
							    		JSONObject.quote(((JSONObject) value).getString("fni")),
							    		JSONObject.quote(((JSONObject) value).getString("org")),
							    		JSONObject.quote(((JSONObject) value).getString("orgi")),
							    		JSONObject.quote(((JSONObject) value).getString("dst")),
							    		JSONObject.quote(((JSONObject) value).getString("dsti"))
							    );
						   }
						} catch (JSONException e) {}
					}
					results[1]+= "]";
				}
				
				else{
					// Other categories go through formatResult, but the switch below has no case
					// for them. resultEntity stays null, and no rows are appended.
					results[1]=formatResult(results[1]);
				}
				
				words = new JSONArray(results[1]);
				
				
				SearchResultEntity resultEntity=null;
				
				
				int itemsCount;
				// Caps each reply at MAX_SEARCH_ITEMS rows, not counting header rows.
				if (words.length()>AppConstants.MAX_SEARCH_ITEMS){
					itemsCount = AppConstants.MAX_SEARCH_ITEMS;
				}else{
					itemsCount = words.length();
				}
				

				for(int i=0;i<itemsCount;i++){
					JSONArray obj = words.getJSONArray(i);
	                
					switch (category){
					case 0:{
						resultEntity = SearchResultEntity.initAirportJSON(obj);
						break;
					}
					case 1:{
						resultEntity=SearchResultEntity.initAirlineJSON(obj);
						break;	
					}
					case 2:{
						resultEntity=SearchResultEntity.initAircraftJSON(obj);
						break;
					}
					case 3:{
						resultEntity=SearchResultEntity.initCountryJSON(obj);
						break;
					}
					case 4:{
						resultEntity=SearchResultEntity.initFlightsJSON(obj);
						break;
					}
					default:
						
					}
					
					
					if (resultEntity!=null){
						// header row whenever the category changes
						if (prev!=resultEntity.getEntityType()){
							prev = resultEntity.getEntityType();
							SearchResultEntity sr = new SearchResultEntity();
							sr.setName(getType(prev));
							data.add(sr);
						}
						
						data.add(resultEntity);
					}
				}
			}catch(Exception ex){
				Logger.debug("SEARCH","Error parsing search results: "+ex.getMessage());
			}
			
			Logger.debug("RB24", "Autocomplete received count "+data.size());
			
		}
		// The adapter is refreshed even when parsing failed.
		adapter.Invalidate(data);
		
	}
	
	/**
	 * Header label for an entity type, or an empty string for an unknown type.
	 */
	public String getType(int type){
		return type==0?"Airports":type==1?"Airlines":type==2?"Aircrafts":type==3?"Countries":type==4?"Flights":"";
	}

	/**
	 * Replaces braces with brackets and colons with commas. Then, at each later '[', it cuts the
	 * text between the previous bracket boundary and that '[', which removes the keys of nested
	 * objects. For example, {"k":{"a":1},"m":{"b":2}} becomes ["k",["a",1],"m",["b",2]], then
	 * [["a",1],["b",2]]. The depth counter x is never decremented on ']', so every '[' after the
	 * first triggers a cut.
	 */
	public String formatResult(String result){
		int x=0;
		int i;
		int aux=-1;

		result=result.replace("{", "[");
		result=result.replace("}", "]");
		result=result.replace(":", ",");


		for (i=0;i<result.length();i++){
			if (result.charAt(i)=='['){
				x++;
				if (x>1){
					result=result.substring(0, aux)+result.substring(i);
					x--;	
				}else{	
					aux=i+1;
				}
			}else if (result.charAt(i)==']'){
				aux=i+2;
			}
		}

		return result;
		
	}


	/**
	 * Returns the text from the first occurrence of search through the next '}' inclusive, or ""
	 * when search is absent or no '}' follows. For example, {"a":{"x":1},"b":2} with search "a"
	 * (quotes included) gives "a":{"x":1}.
	 */
	public String getGroupFromJson(String results, String search){

		int i;
		int x;

		for (i=0;i+search.length()<=results.length();i++){

			if (results.substring(i, search.length()+i).equals(search)){

				for (x=i+1;x<results.length();x++){
					if (results.charAt(x)=='}'){
						return results.substring(i,x+1);
					}
				}
			}

		}
		return "";
	}

	/**
	 * Returns the text after the first ':' up to the next ',' or '}' after the match, or "" when
	 * search is absent. For example, {"a":5,"b":6} with search "a" (quotes included) gives the
	 * span "a":5 and returns 5. The span must contain a colon; otherwise split gives one element
	 * and index 1 throws ArrayIndexOutOfBoundsException.
	 */
	public String getValFromJson(String results, String search){

		int i;
		int x;
		for (i=0;i+search.length()<=results.length();i++){

			if (results.substring(i, search.length()+i).equals(search)){

				for (x=i+1;x<results.length();x++){
					if (results.charAt(x)==',' || results.charAt(x)=='}'){
						return results.substring(i,x).split(":")[1];
					}
				}
			}

		}
		return "";
	}



	

}
