/*
 * Shows live flights and airports as Google Maps markers and keeps them current as the camera
 * moves and new data arrives. JSON batches go through updateFragmentView and updateAirports, which
 * merge records into the flights and airports TreeMaps on a background thread and then post
 * updateFlightsData. refreshVisibleAirports and refreshVisibleFlights decide visibility and
 * clustering, and processFlightChanges applies per-flight change flags to markers. A timer
 * extrapolates marker positions between batches and refreshes a map snapshot. Selection and marker
 * work share the flights map as their lock. Setup runs in order: onCreateView, onActivityCreated,
 * onResume, then finishMapInitialization once.
 */
package com.draritia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.draritia.android.customap.CustomMapFragment;
import com.draritia.android.customap.UpdateMapAfterUserInteraction;
import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.IconData;
import com.draritia.android.entity.TrackEntity;
import com.draritia.android.interfaces.ILogonDialogResponse;
import com.draritia.android.interfaces.IMapController;
import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.interfaces.ITrackInfoCallbackListener;
import com.draritia.android.server.DataRequestHelper;
import com.draritia.android.server.InfoRequestController;
import com.draritia.android.server.TrackRequestController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.BallonHelper;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.GeoUtils;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.ImageManager;
import com.draritia.android.utils.LocationHelper;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.NumericUtils;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TimerHelper;
import com.draritia.android.utils.TrackHelper;
import com.draritia.android.utils.ViewHolder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Fragment, so it lives inside a host activity. The host's IServerCallbackListener arrives
 * through the one-argument constructor. When the framework recreates the fragment through the
 * no-argument constructor, listener stays null.
 */
public class BasicMapActivity extends Fragment implements IMapController, ITrackInfoCallbackListener, UpdateMapAfterUserInteraction {

	/**
	 * Set once finishMapInitialization has completed. It decides whether a camera change finishes
	 * initialization or schedules an update, and it stops the load-timeout countdown in the timer
	 * callback.
	 */
	private boolean mapLoadedInternal;

	/**
	 * Reads the global ALLOW_PREVENT_SLEEP flag on each call, so it has to be called again after
	 * that setting changes. It adds or clears the keep-screen-on flag on the host activity's
	 * window.
	 */
	public void setDeviceSleepOption() {
		if (AppConstants.ALLOW_PREVENT_SLEEP) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/*
	 * We need our variables to be intialized here
	 */
	private void initialize() {
		// Resets the listed fields before onCreateView builds fresh helpers, so a recreated view
		// does not keep markers, selection or counters from an earlier view. Fields not listed
		// here, such as searchRes and the request controllers, keep their values.
		mapLoadedInternal = false;
		appSettings = null;
		flights = null;
		airports = null;
		prevZoom = null;
		trackHelper = null;
		selectedFlight = null;
		lastProcessedCount = 0;
		map = null;
		fragment = null;
		animationEnabled = false;
		postSelectedFlightId = null;
		postUpdateFlightsHandler = null;
		locationHelper = null;
		mapIsDragging = false;
		dataRequestHelper = null;
		logonDialogFrame = null;
		// getResources needs the fragment to be attached, which holds while onCreateView runs. The
		// density is stored in a global constant.
		AppConstants.DENSITY = getResources().getDisplayMetrics().density;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("MAP","Map onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v =  inflater.inflate(R.layout.basic_demo, container, false);

		//prepare ads
		AdView mAdView = (AdView) v.findViewById(R.id.adView);
		// Paid builds hide the ad view with GONE, so it takes no layout space.
		if (AppConstants.isFREE) {
			Logger.debug("ADS", "Run ADS");
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		} else {
			mAdView.setVisibility(View.GONE);
		}
		
		// initialize must run before the next lines because it nulls the collections and helpers
		// that they create.
		initialize();
		flights = new TreeMap<Integer, FlightEntity>();
		airports = new TreeMap<String, AirportEntity>();
		appSettings = new AppSettings(getActivity());
		trackHelper = new TrackHelper();
		locationHelper = new LocationHelper(getActivity());
		// A Handler built without arguments binds to the current thread's looper. onCreateView
		// runs on the main thread, so runnables posted through this handler, such as
		// updateFlightsData, run there.
		postUpdateFlightsHandler = new Handler();
		
		//init data request helpers
		trackRequestController = new TrackRequestController(this);
		infoRequestController = new InfoRequestController(this);

		//init helper to request online data async
		dataRequestHelper = new DataRequestHelper(listener, AppConstants.DATA_REQUEST_TIMEOUT);
		
		splashImage = v.findViewById(R.id.customSplashId);
		
		buttonsLayout = v.findViewById(R.id.buttonsLayout);
		
		customLocationButton = (ImageView) v.findViewById(R.id.customLocationId);
		customLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMyLocation();
			}
		});
		
		mapLayer = (RelativeLayout) v.findViewById(R.id.mapLayer);
		// The layer starts fully transparent. Its alpha is then driven only by the brightness seek
		// bar and the fade animation below.
		mapLayer.setAlpha(0.0f);
		
		slideInfo = v.findViewById(R.id.flightInfoSlideId);
		slideInfo.setVisibility(View.INVISIBLE);
		slideInfo2 = v.findViewById(R.id.flightInfoSlideId2);
		slideInfo2.setVisibility(View.INVISIBLE);
		
		// Hides the info slides through the shared helper as well, on top of the INVISIBLE
		// visibility set above.
		ViewHolder.slideView(slideInfo, slideInfo2, false);
		
		layoutBar = (LinearLayout) v.findViewById(R.id.layoutBar);
		layoutBar.setVisibility(View.INVISIBLE);
		layoutBar.setAlpha(0.75f);
		
		brightness = (SeekBar) v.findViewById(R.id.seekBarBrightness);
		brightness.setProgress(50);
		
		// Fades from opaque to transparent over 1000 ms after a 1000 ms start offset. When it
		// ends, the listener hides the bar and reapplies the brightness alpha to the map layer.
		out = new AlphaAnimation(1.0f, 0.0f);		
		out.setStartOffset(1000);
		out.setDuration(1000);
		out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}			
			public void onAnimationRepeat(Animation animation) {}			
			public void onAnimationEnd(Animation animation) {
				layoutBar.setAlpha(0.0f);
				// Maps progress to overlay alpha. With the seek bar's default maximum of 100,
				// progress 0 gives 0.5, progress 50 gives 0.5 - 50/200 = 0.25, and progress 100
				// gives 0.
				Float val = 0.5f - (float) brightness.getProgress() / 200.0f;				
				mapLayer.setAlpha(val);
				layoutBar.setVisibility(View.INVISIBLE);
			}
		});				
		
		// The bar becomes visible when a drag on the seek bar starts. Alpha is recomputed on each
		// progress change and again on release, and release also makes the bar fully opaque.
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				Float val = 0.5f - (float) brightness.getProgress() / 200.0f;				
				mapLayer.setAlpha(val);
				layoutBar.setAlpha(1.0f);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				layoutBar.setVisibility(View.VISIBLE);
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Float val = 0.5f - (float) brightness.getProgress() / 200.0f;				
				mapLayer.setAlpha(val);
			}
		});
		
		// Tapping the brightness icon only shows the bar. It is hidden again by the fade
		// animations in deselectCurrentFlight and flightClicked.
		customBrightness = (ImageView) v.findViewById(R.id.customBrightnessId);
		customBrightness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				layoutBar.setVisibility(View.VISIBLE);
				layoutBar.setAlpha(1.0f);
			}
		});
				
		// The balloon helper is given both slide views and the button layout, and later receives
		// flight details from onInfoReceived and refreshVisibleFlights.
		ballonHelper = new BallonHelper(slideInfo, slideInfo2, buttonsLayout);
		
		setDeviceSleepOption();
		
		// Checked only while the flag is true. Once FreeHelper.doUse returns false the flag stays
		// false here, and the resume check in onResume can only keep it false.
		if (AppConstants.ALLOW_DETAILED_ICONS) {
			AppConstants.ALLOW_DETAILED_ICONS = FreeHelper.doUse(FreeHelper.FunctionEnum.DETAILED_ICONS);
		}
	    
		return v;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (splashImage.getVisibility() == View.VISIBLE) {
    		Logger.debug("CON", "Config changed");
    	}
        super.onConfigurationChanged(newConfig);

    } //onConfigurationChanged
    

    /**
     * Tries, in order, the user's known location and then the given default, both at zoom 7.5.
     * With no location and no default, it shows a toast and leaves the camera where it is.
     */
    private void goToMyLocation(LatLng defaultLatLng) {
    	Location location = getMyLocation();
		if (location != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 7.5f));
        } else if (defaultLatLng == null) {
			Toast.makeText(getActivity(), R.string.unable_to_locate, Toast.LENGTH_SHORT).show();
        } else {
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 7.5f));
        }
    }
    
    /*
     * Return any known location of user
     */
    public Location getMyLocation() {
    	// The helper's location is preferred; the map's own location is used only when my-location
    	// is enabled on the map. Before the map's view is made there is none.
    	if (locationHelper == null)
    		return null;
    	return locationHelper.getMyLocation() != null ? locationHelper.getMyLocation() : map.isMyLocationEnabled() && map.getMyLocation() != null ? map.getMyLocation() : null;
    }
    
    @SuppressWarnings("deprecation")
	private void goToMyLocation() {
    	// Used by the location button, which has no default point, so an unknown location ends in
    	// the toast.
    	goToMyLocation(null);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug("MAP","Map onActivityCreated");
		
		//create frament
		FragmentManager fm = getFragmentManager();
        // A map fragment left over from an earlier instance is removed and replaced by a new
        // CustomMapFragment bound to this fragment. That way the map fragment holds a reference to
        // the current instance rather than an old one.
        fragment = (CustomMapFragment) fm.findFragmentById(R.id.mapX);
        if (fragment == null) {
            Logger.debug("MAP","CustomMapFragment created");
            fragment = new CustomMapFragment(this);
            fm.beginTransaction().replace(R.id.mapX, fragment).commit();        	
        } else {
            Logger.debug("MAP","Found previous CustomMapFragment - reinit");
        	fm.beginTransaction().remove(fragment).commit();

        	fragment = new CustomMapFragment(this);
            fm.beginTransaction().replace(R.id.mapX, fragment).commit();        	
        }

        //Add extra features
        fragment.setUpdateMapAfterUserInteraction(this);
        
        // The callback runs on each timer tick once startMoveTimer has been called in onResume. It
        // counts down the load timeout, advances animated markers and stores a fresh snapshot.
        mapUpdateTimer = new TimerHelper(new IProcessComplete() {
			@Override
			public void onProcessComplete() {
				if (!mapLoadedInternal) {
					// Post-decrement: with MAP_LOAD_TIMEOUT of 5, the tick that reads 0 is the
					// sixth one, and it shows the toast and forces initialization. If
					// finishMapInitialization declines because the HTTP manager is shut, the
					// counter keeps falling below zero and the toast does not repeat.
					if (mapLoadTimeout-- == 0) {
					    Toast.makeText(getActivity(), "Problem loading Google Maps. Check your internet connection", Toast.LENGTH_LONG).show();
						finishMapInitialization();
					}
				}
				if (animationEnabled && AppConstants.ALLOW_ANIMATION) {
					animateFlightsMove();
				}
				// startMoveTimer is reached in onResume only after map has been found non-null, so
				// map is set whenever ticks run from that call.
				map.snapshot(new GoogleMap.SnapshotReadyCallback() {
					@Override
					public void onSnapshotReady(Bitmap arg0) {
						bitmap = arg0;
					}});
			}
		}, 1000, 1000);
        
        if (AppConstants.ALLOW_LOCATION) {
        	// Only sets up the location request here. startLocationRequest follows in onResume,
        	// and pauseFragment stops it.
        	locationHelper.setupLocationRequest();
        }
	}

	/**
	 * Shared by onPause and onStop, so every step runs twice when the fragment stops. The null
	 * checks on map and slideInfo cover calls made before those are set.
	 */
	private void pauseFragment() {

		mapUpdateTimer.stopMoveTimer();
		
        if (AppConstants.ALLOW_LOCATION) {
            locationHelper.stopLocationRequest();
        }
        
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        
        if (slideInfo != null) {
            ViewHolder.slideView(slideInfo, slideInfo2, false);
        }
        
        // Stops pending data requests while paused. onResume does not restart them; the next
        // camera change through requestUpdateCycle, or initializationComplete, schedules the next
        // request.
        dataRequestHelper.stop();
	}
	
	@Override
	public void onDestroyView() {
		// Stops the balloon helper before the views it was given are torn down.
		ballonHelper.Stop();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		Logger.debug("MAP","Map onPause");
		pauseFragment();
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.debug("MAP","Map onStop");	
		pauseFragment();
		super.onStop();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("MAP","Map onResume");
		if (AppConstants.ALLOW_LOCATION) {
			locationHelper.startLocationRequest();
		}
		// The map is fetched only once. If the map fragment has none yet, onResume returns before
		// installing listeners or starting the timer, and the next resume tries again.
		if (map == null) {
			map = fragment.getMap();
			if (map == null) {
				Logger.debug("LOG", "MAP IS NULL");
				return;
			}
			
			Logger.debug("LOG", "Map found - init");

			// The countdown is reset each time the map is first obtained, and the timer decrements
			// it only until initialization succeeds.
			mapLoadTimeout = AppConstants.MAP_LOAD_TIMEOUT;

			// The first camera change finishes initialization if neither the loaded callback nor
			// the timeout has done so. Later changes go through requestUpdateCycle, which
			// schedules a data request and a redraw.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition arg0) {
					if (!mapLoadedInternal) {
						finishMapInitialization();
					} else {
						requestUpdateCycle();
					}
				}
			});

			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(final LatLng point) {
					// Favourites can be added only after initializationComplete has hidden the
					// splash. The pressed point and the zoom at the moment of confirmation are
					// passed to the listener.
					if (splashImage.getVisibility() == View.GONE) {
						final EditText input = new EditText(getActivity());
						new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.fav_add)
				    		.setMessage(R.string.fav_name)
				    		.setView(input)
						    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						            Editable value = input.getText();
						            listener.onAppendFavourite(value.toString(), point, map.getCameraPosition().zoom);
						        }
						    }).setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {			                	
						        public void onClick(DialogInterface dialog, int whichButton) {
						        }
						    }).show();
					}
				}
			});
			// Initialization is triggered by whichever comes first: this callback, the first
			// camera change or the load timeout. The later triggers reach the already-initialized
			// branch of finishMapInitialization.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					Logger.debug("RB24","Map Loaded - call load complete");
					finishMapInitialization();					
					map.snapshot(new GoogleMap.SnapshotReadyCallback() {
						@Override
						public void onSnapshotReady(Bitmap arg0) {
							bitmap = arg0;
						}});
				}});
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
    				// Deselection reads and changes the flights map and the selection, so it runs
    				// under the same lock as the data merge and redraw.
    				synchronized (flights) {
						deselectCurrentFlight();
					}
				}
			});
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
    				// Returning true consumes the click, so the map's default marker handling
    				// (info window and camera move) does not run. This also applies to airport
    				// markers, which never match an entry in flights.
    				synchronized (flights) {
    					Iterator<FlightEntity> iterator = flights.values().iterator();
    					while (iterator.hasNext()) {
    						FlightEntity flightEntity = iterator.next();
    						if (flightEntity.getMarker() != null) {
    							if (flightEntity.getMarker().equals(marker)) {
    								// With correction on, the camera target is shifted so the
    								// clicked marker ends up half of 180 dp above the screen
    								// center.
    								navigateMap(flightEntity.getLocation(), null, true);			
    								flightClicked(flightEntity);
    								break;
    							}
    						}
    					}
    					return true;
					}
				}
			});
		}

		if (map != null) {
            // pauseFragment disables the my-location layer, so each resume enables it again
            // according to the current setting.
            map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);
		}
		mapUpdateTimer.startMoveTimer();
		
		// Recomputed on every resume as an AND, so detailed icons stay on only while
		// FreeHelper.canUse allows them. Once the flag is false, this line keeps it false.
		AppConstants.ALLOW_DETAILED_ICONS = AppConstants.ALLOW_DETAILED_ICONS && FreeHelper.canUse(FreeHelper.FunctionEnum.DETAILED_ICONS);
	}

	/*
	 * returns the last taken map snapshot
	 */
	public Bitmap getSnap() throws InterruptedException {
		// Returns whatever the most recent snapshot callback stored. It is null until the first
		// snapshot completes, and it does not wait for a new one.
		return bitmap;
	}
	
	/*
	 * Called when map initialization is complete and use can move map
	 */
	private void finishMapInitialization() {
		// The flag makes the method run its setup once. Later calls from the three triggers only
		// log.
		if (mapLoadedInternal) {
			Logger.debug("MAP","finishMapInitialization already initialized");
		} else {
			Logger.debug("MAP", "finishMapInitialization called");
			// After the HTTP manager is shut, setup is skipped and mapLoadedInternal stays false,
			// so a later trigger can still run it.
			if (HttpManager.isShut()) {
				Logger.debug("MAP", "finishMapInitialization called after http manager shutdown");
			} else {
				// ImageManager is initialized before any flight or airport icon is requested from
				// it.
				ImageManager.initialize(getActivity());
				
				doMapTypeChange();
				
				map.setIndoorEnabled(false); // we do not need indoor maps

				map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);

				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setRotateGesturesEnabled(false);
				
				// A saved position of exactly 0,0 counts as no saved position. The camera then
				// goes to the user's location, or to the fixed default point when no location is
				// known. Otherwise the saved point and zoom are restored.
				if (appSettings.getMapLat().equals(0.0f) && appSettings.getMapLon().equals(0.0f)) {
					//Set default London location 
					LatLng defaultLatLng = new LatLng(51.507222, -0.127500);
					goToMyLocation(defaultLatLng);
				} else {
					LatLng myLocation = new LatLng(appSettings.getMapLat(), appSettings.getMapLon());
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, appSettings.getMapZoom()));
				}
				
				// Set before notifying the listener. Camera changes that arrive afterwards,
				// including those from the moveCamera above, schedule updates instead of
				// re-entering setup.
				mapLoadedInternal = true;
				// Elite builds show the logon dialog first. Its callback either calls onMapLoaded
				// and onUserInitialized or finishes the activity. Other builds notify the listener
				// straight away.
				if (AppConstants.isELITE) {
					//Elite uses this
					//*************************
					doEliteLogonDialog();
					//*************************
				} else {
					//free and Pro uses this
					//*************************
					listener.onMapLoaded();
					//*************************
				}
			}
		}
	}

	/**
	 * Projects the point to screen pixels, moves it down by half of dpToPx(180), and projects
	 * back. Centering on the result leaves the original point that far above the screen center.
	 * For example, at density 3 the offset is 270 px, so a marker at (540, 800) yields the
	 * location under (540, 1070). The current projection is used, so the result is valid for the
	 * current zoom.
	 */
	protected LatLng getNewCenter(LatLng location) {
		int offset = NumericUtils.dpToPx(180) / 2;
		Projection prj = map.getProjection();
		Point pt = prj.toScreenLocation(location);
		pt.y += offset;
		return prj.fromScreenLocation(pt);
	}
	
	/**
	 * Hides the slides and stops the balloon. Both branches then restore the buttons, fade out the
	 * brightness bar, and, if search results are shown, clear searchRes and redraw from live data.
	 * Only the selected branch removes the drawn track and restyles the old marker.
	 */
	private void deselectCurrentFlight() {
        ViewHolder.slideView(slideInfo, slideInfo2, false);
        ballonHelper.Stop();
        if (selectedFlight == null) {
    		customLocationButton.setVisibility(View.VISIBLE);
    		customBrightness.setVisibility(View.VISIBLE);
    		layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
		         @Override
		         public void onAnimationEnd(Animator animation) {
		        	 layoutBar.setAlpha(0.0f);
		        	 layoutBar.setVisibility(View.INVISIBLE);
		         }
		    });
    		if (searchRes) {
				searchRes = false;
				refreshVisibleFlights(map.getCameraPosition().zoom);
			}
        } else {
        	trackHelper.removeTracks();
			//find marker
			FlightEntity flight = flights.get(selectedFlight.getUniqueId());
			//clear link
			selectedFlight = null;
			// The entry looked up by id can be a newer object than selectedFlight, because
			// processNewFlights replaces entries. Its marker is the one that is actually on the
			// map.
			if (flight != null && flight.getMarker() != null) {
				Logger.debug("LOG", "Unselect " + flight.getUniqueId());
				setFlightIcon(flight);
			}
    		customLocationButton.setVisibility(View.VISIBLE);
    		customBrightness.setVisibility(View.VISIBLE);
    		layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
		         @Override
		         public void onAnimationEnd(Animator animation) {
		        	 layoutBar.setAlpha(0.0f);
		        	 layoutBar.setVisibility(View.INVISIBLE);
		         }
		    });
    		if (searchRes) {
				searchRes = false;
				refreshVisibleFlights(map.getCameraPosition().zoom);
			}
   
        }
	}
	
	/*
	 * this shold be called in synchronized block only
	 */
	protected void flightClicked(FlightEntity flightEntity) {
		// Clicking the selected flight again, when the balloon already holds that flight's id,
		// only reopens the slide. In every other case the old selection is cleared, the new flight
		// is marked, and fresh track and info requests are sent.
		if (selectedFlight != null) {
			Integer selectedId = selectedFlight.getUniqueId();
			if (selectedId.equals(flightEntity.getUniqueId())) {
				if (ballonHelper.getFlightId() != null && selectedId.equals(ballonHelper.getFlightId())) {
		            ViewHolder.slideView(slideInfo, slideInfo2, true);
		    		customLocationButton.setVisibility(View.INVISIBLE);
		    		customBrightness.setVisibility(View.INVISIBLE);
		    		mapLayer.requestFocus();
		    		return;
				} 
			}
			// Reached for a different flight, or for the same flight whose balloon does not hold
			// its id yet, so that flight's info is requested again.
			deselectCurrentFlight();
		}

		layoutBar.animate().alpha(0.0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
	         @Override
	         public void onAnimationEnd(Animator animation) {
	        	 layoutBar.setAlpha(0.0f);
	        	 layoutBar.setVisibility(View.INVISIBLE);
	         }
	    });
		
		//set selected
		selectedFlight = flightEntity;
		Logger.debug("LOG", "Select " + selectedFlight.getUniqueId() + " FHD: " + selectedFlight.getFHD());
		setFlightIcon(flightEntity);
		// Draws the track points the entity already holds. The fresh track arrives later through
		// onTrackReceived, which redraws it.
		updateSelectedTrack(flightEntity.getUniqueId());
		
		Logger.debug("LOG", "[1]request route for " + flightEntity.getUniqueId());
		trackRequestController.run(flightEntity.getUniqueId());
		
		// Detail requests are limited by FreeHelper. When it refuses, the listener shows the limit
		// dialog and the slide stays closed.
		if (FreeHelper.doUse(FreeHelper.FunctionEnum.FLIGHT_DETAILS)) {
			Logger.debug("LOG", "request info for " + flightEntity.getUniqueId());
			infoRequestController.run(flightEntity.getUniqueId());
		} else {
			listener.showNoMoreFreeDialog("Flight Details");
		}				
	}

	public boolean isMapReady() {
		return map != null;
	}
	
	/*
	 * position Longitude and Latitude, optional zoom
	 */
	public void navigateMap(LatLng point, Float zoom, boolean correctPosition) {
		// Correction moves the target so the point sits above the slide area, as computed in
		// getNewCenter.
		if (correctPosition) {
			point = getNewCenter(point);
		}
		Logger.debug("RB24", "Navigate map " + point);
		//hide slide info
        ViewHolder.slideView(slideInfo, slideInfo2, false);
        // A null zoom keeps the current zoom level and only pans.
        if (zoom != null) {
        	map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
        } else {
        	map.animateCamera(CameraUpdateFactory.newLatLng(point));
        }
	}
	
	public String getMapBoundary() throws Exception {
		return GeoUtils.getMapBoundary(map);
	}
	
	/*
	 * Update flight list for refreshed counter.
	 */
	public void updateFragmentView(final JSONObject flightsArray, final IProcessComplete processComplete) {
		
		// onPreExecute runs on the UI thread and asks again for the selected flight's track with
		// every batch. doInBackground merges the records off the UI thread under the flights lock.
		// onPostExecute runs on the UI thread.
		new AsyncTask<String, String, String>() {
			
			@Override
			protected void onPreExecute() {
				if (selectedFlight != null) {
					Logger.debug("LOG", "[3]request route for " + selectedFlight.getUniqueId());
					trackRequestController.run(selectedFlight.getUniqueId());
				}
				super.onPreExecute();
			}
						
			@Override
			protected String doInBackground(String... arg0) {
				// While search results are shown, live batches are not merged and processComplete
				// is not called for them.
				if (!searchRes) {
					processNewFlights(flightsArray);
				}
				return null;
			}

	           @Override
	           protected void onPostExecute(String result) {
	        	   if (!mapIsDragging) {
	        		   // removeCallbacks before posting keeps at most one pending redraw. A batch
	        		   // that finishes during a drag posts none, and the next camera change
	        		   // schedules it instead.
	        		   postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
	        		   postUpdateFlightsHandler.postDelayed(updateFlightsData, 0);
	        	   }
	        	   if (!searchRes) {
	        	    	processComplete.onProcessComplete();
	        	   }
	           }
			
		}.execute();
	}
	
	
	/*
	 * Update airport list for refreshed counter.
	 */
	public void updateAirports(final JSONArray airportsArray, final IProcessComplete processComplete) {
		
		// Same flow as updateFragmentView for airports, but it posts no redraw. New airports
		// appear on the next updateFlightsData run, which refreshes airports before flights.
		new AsyncTask<String, String, String>() {
			
			@Override
			protected void onPreExecute() {
				if (selectedFlight != null) {
					Logger.debug("LOG", "[3]request route for " + selectedFlight.getUniqueId());
					trackRequestController.run(selectedFlight.getUniqueId());
				}
				super.onPreExecute();
			}
						
			@Override
			protected String doInBackground(String... arg0) {
				if (!searchRes) {
					processNewAirports(airportsArray);
				}
				return null;
			}

	           @Override
	           protected void onPostExecute(String result) {
	        	   if (!searchRes) {
	        	    	processComplete.onProcessComplete();
	        	   }
	           }
			
		}.execute();
	}
	
	/**
	 * Runs on the main thread through postUpdateFlightsHandler. It saves the camera target and
	 * zoom to settings for the next start, then redraws airports and then flights, which reuse the
	 * grid computed by the airport pass.
	 */
	private Runnable updateFlightsData = new Runnable() {
		@Override
		public void run() {
			if (!searchRes) {
				appSettings.setMapPositionZoom((float) map.getCameraPosition().target.latitude, (float) map.getCameraPosition().target.longitude, map.getCameraPosition().zoom);

				refreshVisibleAirports(map.getCameraPosition().zoom);
				refreshVisibleFlights(map.getCameraPosition().zoom);
			}
		}
	};
	
	/**
	 * Saves the camera position and redraws flights only, leaving airports untouched.
	 */
	private Runnable updateAirportsData = new Runnable() {
		@Override
		public void run() {
			appSettings.setMapPositionZoom((float) map.getCameraPosition().target.latitude, (float) map.getCameraPosition().target.longitude, map.getCameraPosition().zoom);
			
			refreshVisibleFlights(map.getCameraPosition().zoom);
		}
	};

	/**
	 * Replaces each airport by uniqueId with the newly parsed entity and carries over the old
	 * marker, so an existing marker is reused rather than added again. Rows that fail to parse are
	 * logged and skipped. The returned count is the input length, skipped rows included.
	 */
	public int processNewAirports(JSONArray airportsArray) {
		Logger.debug("RB24", "processNewFlights begin for " + airportsArray.length());
		int arraySize = airportsArray.length();
		synchronized (airports) {
			// Animation is turned off while entities change. refreshVisibleFlights turns it back
			// on when conditions allow.
			animationEnabled = false;
			for (int i = 0; i < arraySize; i++) {
				try {
					AirportEntity newAirportEntity = new AirportEntity(airportsArray.getJSONArray(i));
					AirportEntity airportEntity = airports.get(newAirportEntity.getUniqueId());
					airports.put(newAirportEntity.getUniqueId(), newAirportEntity);
					if (airportEntity != null) {
						newAirportEntity.setMarker(airportEntity.getMarker());
					}
				} catch (Exception e) {
					Logger.debug("RB24", "Invalid flight record " + i);
					e.printStackTrace();
				}
			}
		}
		Logger.debug("RB24", "processNewFlights done.");
		return arraySize;
	}
	
	/**
	 * Turns each JSONObject value into a FlightEntity. A record replaces the stored entry only
	 * when the flight is new or its FCH differs, and only when it has a heading. A replacement
	 * inherits marker, flags, tracks and previous location from the old entry. The returned count
	 * is the number of keys, including ignored ones.
	 */
	public int processNewFlights(JSONObject flightsArray) {
		Logger.debug("RB24", "processNewFlights begin for " + flightsArray.length());
		int arraySize = flightsArray.length();
		synchronized (flights) {
			animationEnabled = false;
			FlightEntity newFlightEntity = null;
			Iterator<String> iter = flightsArray.keys();
			while (iter.hasNext()) {
				try {
					String key = iter.next();
					Object value = flightsArray.get(key);
					if (value instanceof JSONObject) {
						try {
							newFlightEntity = new FlightEntity((JSONObject) value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// An unchanged FCH means the record is treated as the same sample and dropped.
					// The stored entity, its lastSeen and its deltas stay as they were.
					FlightEntity flightEntity = flights.get(newFlightEntity.getUniqueId());
					if (flightEntity == null || !flightEntity.getFCH().equals(newFlightEntity.getFCH())) {
						if (newFlightEntity.getFHD() == null) {
							continue;
						}
						
						Double heading = newFlightEntity.getFHD();
						// Negative headings are shifted once into range, so -90 becomes 270.
						if (heading < 0.0) {
							heading = heading + 360.0;
							newFlightEntity.setFHD(heading);
						}
						
						//put entity only if have heading
						flights.put(newFlightEntity.getUniqueId(), newFlightEntity);
						// The new entity inherits the old marker and flags, then gets change
						// flags. ALTER_LOCATION makes processFlightChanges move the marker.
						// ALTER_FHD_PRESISE re-applies the rotation. ALTER_FHD and ALTER_ALTSPEED
						// rebuild a labelled icon.
						if (flightEntity != null) {
							// set old image reference
							newFlightEntity.setMarker(flightEntity.getMarker());

							// copy old flags
							newFlightEntity.setFlags(flightEntity.getFlags());

							//Compare location
							if (!GeoUtils.sameLocation(newFlightEntity.getLocation(), flightEntity.getLocation())) {
								newFlightEntity.addFlag(FlightEntity.ALTER_LOCATION);
							}
							// Any heading difference sets ALTER_FHD_PRESISE. ALTER_FHD below is
							// set only when isEqualHeading reports a change, which rebuilds
							// labeled icons.
							if (!NumericUtils.isEqual(newFlightEntity.getFHD(), flightEntity.getFHD())) {
								newFlightEntity.addFlag(FlightEntity.ALTER_FHD_PRESISE);
							}
							if (!NumericUtils.isEqualHeading(newFlightEntity.getFHD(), flightEntity.getFHD())) {
								newFlightEntity.addFlag(FlightEntity.ALTER_FHD);
							}
							if (!NumericUtils.isEqual(newFlightEntity.getFGS(), flightEntity.getFGS()) || !NumericUtils.isEqual(newFlightEntity.getFAL(), flightEntity.getFAL())) {
								newFlightEntity.addFlag(FlightEntity.ALTER_ALTSPEED);
							}
							
							//copy old tracks
							newFlightEntity.setTracks(flightEntity.getTracks());
							//set old location as previos
							newFlightEntity.setPrevLocation(flightEntity.getLocation());
							newFlightEntity.setPrevFCH(flightEntity.getFCH());
							//reset deltas and time
							newFlightEntity.setLastSeen(System.currentTimeMillis());
							newFlightEntity.setDeltaLat(null);
							newFlightEntity.setDeltaLon(null);
						} 
					} 
				} catch (Exception e) {
					Logger.debug("RB24", "Invalid flight record ");
					e.printStackTrace();
				}
			}
		}
		Logger.debug("RB24", "processNewFlights done.");
		return arraySize;
	}

	/*
	 * calculate delta per current markers position
	 * implement in synch block
	 */
	protected void checkAnimationMarkers() {
		// For each visible airborne flight with speed and heading, predicts the point reached
		// after one second and stores the latitude and longitude difference as a per-second delta.
		// For example, FGS 450 gives 450 × 1.852 / 3600 = 0.2315 passed as the distance to
		// destinationPoint.
		Logger.debug("RB24", "checkAnimationMarkers begin");
		synchronized (flights) {
			Iterator<FlightEntity> it = flights.values().iterator();
			while (it.hasNext()) {
				FlightEntity flightEntity = it.next();
				// Ground flights get null deltas, so animateFlightsMove never moves them.
				if (flightEntity.isGroundFlight()) {
					flightEntity.setDeltaLat(null);
					flightEntity.setDeltaLon(null);
					continue;
				}
				// Deltas are computed only when fewer than 100 flights were visible in the last
				// pass. Otherwise, and for flights lacking speed or heading, existing deltas are
				// not touched.
				if (lastProcessedCount < 100) {
					//simulate marker move
					if (flightEntity.isVisible()) {
						if (flightEntity.getFGS() != null && flightEntity.getFHD() != null) {
							double dist = flightEntity.getFGS() * 1.852 / 3600;
							LatLng pred = GeoUtils.destinationPoint(flightEntity.getLocation(), flightEntity.getFHD(), dist);
							if (pred != null) {
								double deltaLat = pred.latitude - flightEntity.getLocation().latitude;
								double deltaLon = pred.longitude - flightEntity.getLocation().longitude;
								flightEntity.setDeltaLat(deltaLat);
								flightEntity.setDeltaLon(deltaLon);
								continue;
							}
						}						
					}
				}
			}
		}				
		Logger.debug("RB24", "checkAnimationMarkers done ");
	}
	
	/**
	 * Compares by unique id rather than by object, because processNewFlights replaces the selected
	 * entity with a new one on each changed record.
	 */
	private boolean isSelected(FlightEntity flight) {
		return selectedFlight != null && flight.getUniqueId().equals(selectedFlight.getUniqueId());
	}

	private boolean isTiny() {
		// More than MAX_AIRCRAFTS_FOR_TINY visible flights switches all markers to tiny icons.
		return lastProcessedCount > AppConstants.MAX_AIRCRAFTS_FOR_TINY;
	}
	
	/*
	 * draw small yellow/red fod image
	 */
	private BitmapDescriptor getTinyFlightIcon(FlightEntity flight) {
		// Used when more than MAX_AIRCRAFTS_FOR_TINY flights are visible. The icon depends only on
		// selection and the FAA flag.
		return ImageManager.getTinyImage(isSelected(flight), flight.isFAA());
	}
	
	/**
	 * Depends on aircraft type, selection and the FAA flag but not on heading. The heading is
	 * applied through marker rotation instead.
	 */
	private BitmapDescriptor getCachedFlightIcon(FlightEntity flight) {
		return ImageManager.getCachedImage(flight.getFAT(), isSelected(flight), flight.isFAA());
	}
	
	/*
	 * draws image addded to and adds flight details to image
	 */
	private IconData getFlightIcon(FlightEntity flight) {
		IconData iconData = ImageManager.getImage(flight.getFAT(), flight.getFHD(), isSelected(flight), flight.isFAA());
		if (lastProcessedCount <=  AppConstants.MAX_AIRCRAFTS_WITH_LABEL && AppConstants.ALLOW_FLIGHT_TITLE && AppConstants.FLIGHT_LABEL_DETAILS.size() > 0) {
			String[] title = new String[4];
			String FN;
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("FN")) {
				FN = flight.formatFN();
			} else {
				FN = "";
			}
			String AR;
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("AR")) {
				AR = flight.getFAR();
			} else {
				AR = "";
			}
			String AT;
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("AT")) {
				AT = flight.getFAT();
			} else {
				AT = "";
			}
			String ALT;
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("ALT")) {
				ALT = flight.formatAlt(true);
			} else {
				ALT = "";
			}
			String SPD;
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("SPD")) {
				SPD = flight.formatSpd(true);
			} else {
				SPD = "";
			}
			String ORGDST;			
			if (AppConstants.FLIGHT_LABEL_DETAILS.contains("ORGDST")) {
				ORGDST = flight.formatORGDST();
			} else {
				ORGDST = "";
			}
			// A registration equal to the flight number is blanked so the same text is not printed
			// twice.
			if (FN.equals(AR)) {
				AR = "";
			}
			title[0] = FN;
			
			if (!AppConstants.isFREE) {
				if (!StringUtils.isEmpty(flight.getFAR())) {
					title[2] = AT + "   " + AR;
				} else {
					title[2] = "";
				}
				
				if (!StringUtils.isEmpty(ORGDST)) {
					// The value is split on the dash into origin and destination, so "XXX-YYY"
					// becomes "XXX   YYY".
					String[] orgNdst = ORGDST.split("-");
					title[1] = String.format("%s   %s", orgNdst[0], orgNdst[1]);
				} else {
					title[1] = "";
				}
				title[3] = ALT + "   " + SPD;
			}
			iconData = ImageManager.getImageWithTitle(iconData.getBitmap(), title);
		}
		return iconData;
	}
	
	/**
	 * Chooses the icon style from lastProcessedCount: tiny above MAX_AIRCRAFTS_FOR_TINY, a cached
	 * unlabeled image above MAX_AIRCRAFTS_WITH_LABEL, otherwise a freshly drawn labeled bitmap
	 * with its own anchor. Rotation is left as processFlightChanges set it, and flights without a
	 * marker are skipped.
	 */
	private void setFlightIcon(FlightEntity flight) {
		if (flight.getMarker() != null) {
			if (isTiny()) {
				flight.getMarker().setIcon(getTinyFlightIcon(flight));
				flight.getMarker().setAnchor(0.5f, 0.5f);
			} else {
				if (lastProcessedCount > AppConstants.MAX_AIRCRAFTS_WITH_LABEL) {
					//use cache image
					flight.getMarker().setIcon(getCachedFlightIcon(flight));
					flight.getMarker().setAnchor(0.5f, 0.5f);
				} else {
					IconData iconData = getFlightIcon(flight);
					flight.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconData.getBitmap()));
					flight.getMarker().setAnchor(iconData.getAnchorX(), iconData.getAnchorY());
					
				}
			}
		}
	}
	
	/**
	 * While animation is on, a flight also counts as in range when its extrapolated marker is
	 * inside the bounds even though its reported location is not. This keeps markers that are
	 * moving across the edge from being dropped early.
	 */
	private boolean isInRange(FlightEntity flightEntity, LatLngBounds bounds) {
		boolean result = bounds.contains(flightEntity.getLocation());
		if (!result) {
			if (animationEnabled) {
				//check deltamove
				if (flightEntity.getMarker() != null) {
					result = bounds.contains(flightEntity.getMarker().getPosition());
				}
			}
		}
		return result;
	}

	/**
	 * Same rule as the flight version. Airport markers are placed at the airport location and not
	 * moved by the shown code, so the fallback finds the same point.
	 */
	private boolean isInRange(AirportEntity airportEntity, LatLngBounds bounds) {
		boolean result = bounds.contains(airportEntity.getLocation());
		if (!result) {
			if (animationEnabled) {
				//check deltamove
				if (airportEntity.getMarker() != null) {
					result = bounds.contains(airportEntity.getMarker().getPosition());
				}
			}
		}
		return result;
	}
	
	/*
	 * implement in synch block
	 */
	public void animateFlightsMove() {
		// Places each in-range, animated, airborne marker at its reported location plus delta
		// times the seconds since lastSeen. For example, deltaLat 0.002 and 3.5 s gives +0.007
		// degrees. Each position is computed from the reported location rather than the previous
		// tick, so errors do not add up between ticks.
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		synchronized (flights) {
			Iterator<FlightEntity> it = flights.values().iterator();
			while (it.hasNext()) {
				FlightEntity flightEntity = it.next();
				//Move in bounds or if selected
				boolean inRange = isInRange(flightEntity, bounds);
				if (inRange && flightEntity.getDeltaLat() != null && flightEntity.getDeltaLon() != null && !flightEntity.isGroundFlight()) {
					if (flightEntity.getMarker() != null) {
						LatLng cur = flightEntity.getLocation();
						//calculate deltaTime in seconds, after last update from server
						Long deltaTime = System.currentTimeMillis() - flightEntity.getLastSeen();
						double dT = deltaTime.doubleValue() / 1000;
						LatLng newPos = new LatLng(cur.latitude + flightEntity.getDeltaLat() * dT, cur.longitude + flightEntity.getDeltaLon() * dT);
						flightEntity.getMarker().setPosition(newPos);
						if (selectedFlight != null && selectedFlight.getUniqueId().equals(flightEntity.getUniqueId())) {
							// The live point is appended only when a track is already drawn, so
							// the drawn line follows the moving marker.
							if (!trackHelper.isEmpty()) {
								trackHelper.appendPoint(map, newPos, flightEntity.getFAL());
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * return true if icons should be modifyed
	 */
	private boolean checkImageAlterNeeded(Integer prevVisibleCount) {
		// Returns true when the visible count crossed the label threshold or the tiny-icon
		// threshold (MAX_AIRCRAFTS_FOR_TINY) in either direction, e.g. 40 -> 60. A null previous
		// count counts as "labels and normal icons not shown", so a first pass with a small count
		// forces redraws.
		boolean wasShowTitle = prevVisibleCount != null && prevVisibleCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL;
		boolean alterTitle = (wasShowTitle && lastProcessedCount > AppConstants.MAX_AIRCRAFTS_WITH_LABEL) || (!wasShowTitle && lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL);
		boolean wasNormalIcon = prevVisibleCount != null && prevVisibleCount <= AppConstants.MAX_AIRCRAFTS_FOR_TINY;
		boolean alterIcon = (wasNormalIcon && lastProcessedCount > AppConstants.MAX_AIRCRAFTS_FOR_TINY) || (!wasNormalIcon && lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_FOR_TINY);
		return alterTitle || alterIcon;
	}

	/**
	 * Uses the same grid and clustering rules as refreshVisibleFlights. Each visible airport gets
	 * a marker unless, below zoom 5, its grid cell is already taken, or 801 markers have been
	 * placed. Hidden airports lose their markers.
	 */
	public void refreshVisibleAirports(float newZoom) {
		if (mapIsDragging) {
			Logger.debug("RB24", "refreshVisibleFlights - still interacting");
			return;
		}
		Logger.debug("RB24", "refreshVisibleFlights begin");
		int cntDrawed = 0;

		Projection prj = map.getProjection();
		LatLngBounds bounds = prj.getVisibleRegion().latLngBounds;
		// The grid is recomputed only when the zoom changes. The view is split into 20 px cells,
		// and dLon and dLat hold degrees per cell. For example, 1080 px across gives 1080/20 + 1 =
		// 55 columns, and a 10-degree span gives dLon of about 0.182. prevZoom, dLat and dLon are
		// shared with refreshVisibleFlights, so whichever pass runs first after a zoom change
		// computes them.
		if (prevZoom == null || !prevZoom.equals(newZoom) || dLon == null) {
			Point p1 = prj.toScreenLocation(bounds.northeast);
			Point p2 = prj.toScreenLocation(bounds.southwest);
			int img_size = 20;
			int x = Math.abs(p1.x - p2.x) / img_size + 1;
			int y = Math.abs(p1.y - p2.y) / img_size + 1;
			dLon = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / x;
			dLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / y;			
			prevZoom = newZoom;
		}

		HashMap<String, Integer> cluster = new HashMap<String, Integer>();
		// Clustering applies only below zoom 5. Above that, only the 801-marker cap limits
		// drawing.
		boolean useClustering = newZoom < 5.0f;
		
		synchronized (airports) {
			Iterator<AirportEntity> it = airports.values().iterator();
			while (it.hasNext()) {
				AirportEntity airportEntity = it.next();
				//Move in bounds or if selected
				boolean inRange = isInRange(airportEntity, bounds);
				airportEntity.setVisible(inRange);
			}
			
			Logger.debug("RB24", "refreshVisibleFlights prepared ranged");
				
			it = airports.values().iterator();
			while (it.hasNext()) {
				AirportEntity airportEntity = it.next();
				
				if (airportEntity.isVisible()) {
					// The cell index comes from a truncating cast. For example, longitude 2.35
					// with dLon 0.182 gives ix 12, and values just either side of zero both give
					// index 0.
					Integer ix = (int) (airportEntity.getLocation().longitude / dLon);
					Integer iy = (int) (airportEntity.getLocation().latitude / dLat);
					String key = ix.toString() + ":" + iy.toString();						
					if (cntDrawed <= 800 && (!useClustering || !cluster.containsKey(key))) {
						cluster.put(key, 1);
						processAirportChanges(airportEntity);
						cntDrawed++;
					} else {
						airportEntity.setVisible(false);
					}
				}							
					
				// Removes markers of airports that are out of range or lost a cluster cell, and
				// nulls the reference so a later pass creates a new marker.
				if (!airportEntity.isVisible() && airportEntity.getMarker() != null) {
					//remove marker still invisible
					airportEntity.getMarker().remove();
					airportEntity.setMarker(null);
				}
			}
		}
		Logger.debug("RB24", "refreshVisibleFlights done - visible: " + cntDrawed);
	}
	
	
	/**
	 * Drops stale flights, marks visibility after the ground and FAA filters, and counts visible
	 * flights. It then decides whether icons must be rebuilt, clusters and draws, removes hidden
	 * markers, resets flags, refreshes or restores the selection, and finally decides on
	 * animation. Returns at once while the map is being dragged.
	 */
	public void refreshVisibleFlights(float newZoom) {
		if (mapIsDragging) {
			Logger.debug("RB24", "refreshVisibleFlights - still interacting");
			return;
		}
		Logger.debug("RB24", "refreshVisibleFlights begin");
		
		// Holds the previous pass's count, which is 0 on the first pass after initialize, so
		// checkImageAlterNeeded can detect threshold crossings.
		Integer prevProcessedCount = lastProcessedCount;
		lastProcessedCount = 0;
		
		int cntDrawed = 0;

		Projection prj = map.getProjection();
		LatLngBounds bounds = prj.getVisibleRegion().latLngBounds;
		if (prevZoom == null || !prevZoom.equals(newZoom) || dLon == null) {
			Point p1 = prj.toScreenLocation(bounds.northeast);
			Point p2 = prj.toScreenLocation(bounds.southwest);
			int img_size = 20;
			int x = Math.abs(p1.x - p2.x) / img_size + 1;
			int y = Math.abs(p1.y - p2.y) / img_size + 1;
			dLon = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / x;
			dLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / y;			
			prevZoom = newZoom;
		}

		HashMap<String, Integer> cluster = new HashMap<String, Integer>();
		boolean useClustering = newZoom < 5.0f;
		
		synchronized (flights) {
			Iterator<FlightEntity> it = flights.values().iterator();
			while (it.hasNext()) {
				FlightEntity flightEntity = it.next();
				//clear out of date
				Long lastSeenTimeout = System.currentTimeMillis() - flightEntity.getLastSeen();
				// Flights not updated within TIMEOUT_TO_REMOVE_MARKER milliseconds lose their
				// marker and are removed from the collection. A selected one is deselected first.
				if (lastSeenTimeout >= AppConstants.TIMEOUT_TO_REMOVE_MARKER) {
					//remove from collection
					if (flightEntity.equals(selectedFlight)) {
						deselectCurrentFlight();
					}
					if (flightEntity.getMarker() != null) {
						flightEntity.getMarker().remove();
						flightEntity.setMarker(null);
					}
					// The iterator's remove is used because the loop walks the same TreeMap.
					it.remove();				
					continue;
				}
				//Move in bounds or if selected
				boolean inRange = isInRange(flightEntity, bounds);
				boolean hiddenGround = AppConstants.ALLOW_HIDE_GROUND && flightEntity.isGroundFlight();
				boolean hiddenFAA = !AppConstants.ALLOW_SHOW_FAA_DATA && flightEntity.isFAA();
				// Hidden ground and FAA flights are not counted, so they affect neither icon
				// thresholds nor animation.
				inRange = inRange && !hiddenGround && !hiddenFAA;
				flightEntity.setVisible(inRange);
				if (inRange) {
					lastProcessedCount ++;
				}
			}
			
			// Called after counting, so lastProcessedCount already holds this pass's total.
			boolean alterImage = checkImageAlterNeeded(prevProcessedCount);
			Logger.debug("RB24", "refreshVisibleFlights prepared ranged");
				
			it = flights.values().iterator();
			while (it.hasNext()) {
				FlightEntity flightEntity = it.next();
				// Flights without a marker get ALTER_NEW in place of any flags from the merge, so
				// processFlightChanges creates a marker for them.
				if (flightEntity.getMarker() != null) {
					if (alterImage) {
						// ALTER_IMAGE forces an icon rebuild when the label or tiny threshold
						// was crossed.
						flightEntity.addFlag(FlightEntity.ALTER_IMAGE);
					}	
				} else {
					// marker has to be created
					flightEntity.setFlags(FlightEntity.ALTER_NEW);
				}
				
				if (flightEntity.isVisible()) {
					Integer ix = (int) (flightEntity.getLocation().longitude / dLon);
					Integer iy = (int) (flightEntity.getLocation().latitude / dLat);
					String key = ix.toString() + ":" + iy.toString();						
					// Iteration follows ascending unique id, so with clustering on, the lowest id
					// in a cell is drawn and the rest are hidden.
					if (cntDrawed <= 800 && (!useClustering || !cluster.containsKey(key))) {
						cluster.put(key, 1);
						processFlightChanges(flightEntity);
						cntDrawed++;
					} else {
						// hide in cluster
						flightEntity.setVisible(false);
					}
				}							
					
				if (!flightEntity.isVisible() && flightEntity.getMarker() != null) {
					//remove marker still invisible
					flightEntity.getMarker().remove();
					flightEntity.setMarker(null);
				}
				// Flags are reset after every pass, so each change is applied once. Flags set by
				// the merge on flights hidden in this pass are discarded as well.
				flightEntity.setFlags(FlightEntity.ALTER_NONE);
			}
					
			// The balloon gets fresh altitude and speed for the selected flight. If the flight is
			// gone or has no marker, for example because it was hidden by bounds or clustering, it
			// is deselected.
			if (selectedFlight != null) {
				//refresh selected details
				FlightEntity flight = flights.get(selectedFlight.getUniqueId());
				if (flight != null && flight.getMarker() != null) {
					ballonHelper.updateDetails(flight.getUniqueId(), flight.getFAL(), flight.getFGS());
				} else {
					deselectCurrentFlight();
				}
			} else {
				// A selection requested by selectFlightById before the flight existed is retried
				// on each pass until it arrives or a new selection clears it.
				if (postSelectedFlightId != null) {
					selectFlightById(postSelectedFlightId);
				}
			}
		}
		
		//now calc new deltas
		if (!useClustering && lastProcessedCount < 100) {
			//calculate move deltas and enable animation
			checkAnimationMarkers();
			// Animation needs zoom 5 or above and fewer than 100 visible flights. Deltas are
			// computed after drawing, so they start from the positions just set.
			animationEnabled = true;
		} else {
			//do nothing for deltas, set anim with empty deltas
			animationEnabled = false;
		}

		Logger.debug("RB24", "refreshVisibleFlights done - visible: " + cntDrawed);
	}	

	/*
	 * should be called inside synchronized block
	 */
	private void processFlightChanges(FlightEntity flightEntity) {
		
		//Process icons for limit and simple icon for tiny
		BitmapDescriptor bd = null;
		// Applies the entity's change flags to its marker. The icon is rebuilt when needed and
		// then placed on a new marker or set on the existing one, followed by position and
		// rotation updates.
		float anchorX = 0.5f;
		float anchorY = 0.5f;
		// getFlightIcon passes the heading into the labeled image, so labeled markers use rotation
		// 0. Tiny and cached icons take the heading as marker rotation instead.
		boolean drawLabel = lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL;
		boolean imageAltered = false;
		
		// The icon is rebuilt when forced, for a new marker, or when heading or speed/altitude
		// changed while labels are drawn.
		if (flightEntity.checkFlag(FlightEntity.ALTER_IMAGE)
		|| (flightEntity.checkFlag(FlightEntity.ALTER_ALTSPEED) && drawLabel)
		|| (flightEntity.checkFlag(FlightEntity.ALTER_FHD) && drawLabel)
		|| flightEntity.checkFlag(FlightEntity.ALTER_NEW)) {
			// Icon style follows the same thresholds as setFlightIcon, and only the labeled bitmap
			// carries its own anchor. The other styles use 0.5, 0.5.
			if (isTiny()) {
				//TODO - set default icon according to speed and altitude
				bd = getTinyFlightIcon(flightEntity);
			} else {
				if (!drawLabel) {
					//use cache image
					bd = getCachedFlightIcon(flightEntity);
				} else {
					//TODO - set default icon according to speed and altitude
					IconData iconData = getFlightIcon(flightEntity);
					bd = BitmapDescriptorFactory.fromBitmap(iconData.getBitmap());
					anchorX = iconData.getAnchorX();
					anchorY = iconData.getAnchorY();
				}
			}
			imageAltered = true;
		}
		
		if (flightEntity.checkFlag(FlightEntity.ALTER_NEW)) {
			MarkerOptions markerOptions = new MarkerOptions().position(flightEntity.getLocation())
					.flat(true).icon(bd).anchor(anchorX, anchorY);
			if (drawLabel) {
				markerOptions.rotation(0.0f);
			} else {
				markerOptions.rotation(flightEntity.getFHD().floatValue());
			}
			// flat(true) keeps the icon lying on the map surface, so its rotation follows the
			// map's orientation.
			flightEntity.setMarker(map.addMarker(markerOptions));
		} else {
			if (imageAltered) {
				flightEntity.getMarker().setIcon(bd);
				flightEntity.getMarker().setAnchor(anchorX, anchorY);
				if (drawLabel) {
					flightEntity.getMarker().setRotation(0.0f);
				} else {
					flightEntity.getMarker().setRotation(flightEntity.getFHD().floatValue());
					// Rotation has just been set, so the precise-heading step below does not set
					// it again.
					flightEntity.clearFlag(FlightEntity.ALTER_FHD_PRESISE);
				}
			}
			// The marker jumps to the new reported location. Extrapolation continues from there
			// once checkAnimationMarkers sets new deltas.
			if (flightEntity.checkFlag(FlightEntity.ALTER_LOCATION)) {
				flightEntity.getMarker().setPosition(flightEntity.getLocation());
			}
			// Heading changes too small to set ALTER_FHD still rotate unlabeled markers.
			if ((!drawLabel) && flightEntity.checkFlag(FlightEntity.ALTER_FHD_PRESISE)) {
				flightEntity.getMarker().setRotation(flightEntity.getFHD().floatValue());
			}
		}
	}

	/*
	 * should be called inside synchronized block
	 */
	private void processAirportChanges(AirportEntity airportEntity) {
		
		//Process icons for limit and simple icon for tiny
		BitmapDescriptor bd = null;
		// Only creates a marker for a visible airport that has none. Existing airport markers are
		// never moved or restyled here.
		float anchorX = ImageManager.getAnchorX();
		float anchorY = ImageManager.getAnchorY();
		
		bd = ImageManager.getTinyAirport();
		
		if (airportEntity.isVisible() && airportEntity.getMarker() == null) {
			MarkerOptions markerOptions = new MarkerOptions().position(airportEntity.getLocation())
					.flat(true).icon(bd).anchor(anchorX, anchorY);
			airportEntity.setMarker(map.addMarker(markerOptions));
			/* Hide info window */
			airportEntity.getMarker().hideInfoWindow();
		}
	}

	/**
	 * Stores the track on the current entity for that id even when it is no longer selected, then
	 * redraws. updateSelectedTrack draws nothing for an id that is not selected.
	 */
	@Override
	public void onTrackReceived(Integer flightId, JSONObject trackObject) {
		Logger.debug("LOG", "got route for " + flightId);
		ArrayList<TrackEntity> tracks = TrackHelper.getListFromJson(trackObject);
		synchronized (flights) {
			FlightEntity flight = flights.get(flightId);
			if (flight != null) {
				flight.setTracks(tracks);
			}
			//Draw tracks
			updateSelectedTrack(flightId);
		}
	}
	
	/**
	 * Clears the drawn track. If the id is selected and has a marker, it draws at most the last
	 * 200 points whose FCH is not above the selected flight's, then ends at the marker's current
	 * position. For example, 350 points are drawn from index 150 to 349.
	 */
	private void updateSelectedTrack(Integer flightId) {
		Logger.debug("LOG", "update route for " + flightId);
		trackHelper.removeTracks();
		if (selectedFlight != null && selectedFlight.getUniqueId().equals(flightId) && flights.get(flightId) != null && flights.get(flightId).getMarker() != null) {
			ArrayList<TrackEntity> tracks = flights.get(flightId).getTracks();
			int trackBegin = 0;
			if (tracks.size() > 200) {
				trackBegin = tracks.size() - 200;
			}
			int max_fch = selectedFlight.getFCH();
			for (int index = trackBegin; index < tracks.size(); index ++) {
				TrackEntity track = tracks.get(index);
				// Points with a later FCH than the selected entity's are skipped.
				if (track.getFCH().intValue() <= max_fch) {
					trackHelper.appendPoint(map, track.getPosition(), track.getAltitude());
				}
			}
			//append current position
			trackHelper.appendPoint(map, flights.get(flightId).getMarker().getPosition(), selectedFlight.getFAL());
			Logger.debug("LOG", "update route for " + flightId + " done. Points: " + tracks.size() + " TB: " + trackBegin);
		} else {
			Logger.debug("LOG", "Wrong selected flight for track data");
		}
	}
	
	/**
	 * Linear scan under the lock. It returns null for airport markers and for markers that have
	 * been removed.
	 */
	@Override
	public FlightEntity findFlightByMarker(Marker marker) {
		synchronized (flights) {
			Iterator<FlightEntity> iterator = flights.values().iterator();
			while (iterator.hasNext()) {
				FlightEntity flight = iterator.next();
				if (flight.getMarker() != null) {
					if (flight.getMarker().equals(marker)) {
						return flight;
					}
				}
			}
		}
		return null;
	}
	
	/*
	 * force flights icon update
	 */
	public void doUpdateAllImages() {
		// Marks every flight for an icon rebuild, which the next refreshVisibleFlights pass
		// applies.
		synchronized (flights) {
			Iterator<FlightEntity> it = flights.values().iterator();
			while (it.hasNext()) {
				FlightEntity entity = it.next();
				entity.addFlag(FlightEntity.ALTER_IMAGE);
			}
		}
		// before the first refresh there is no zoom yet, and that refresh draws every icon anyway
		if (prevZoom != null)
			refreshVisibleFlights(prevZoom);
	}
	
	/*
	 * Respond for user request to switch location
	 */
	public void doLocationRequestChange() {
		// Starts or stops location updates to match the setting, and syncs the map's my-location
		// layer once the map exists.
		if (AppConstants.ALLOW_LOCATION) {
			locationHelper.setupLocationRequest();
		} else {
			locationHelper.stopLocationRequest();
		}
		if (map != null) {
			map.setMyLocationEnabled(AppConstants.ALLOW_LOCATION);
		}
	}
	
	/*
	 * Respond for user request to change map type
	 */
	public void doMapTypeChange() {
		// Does nothing before the map exists; finishMapInitialization applies the type at that
		// point.
		if (map != null) {
			map.setMapType(AppConstants.MAP_TYPE_INDEX);
			Logger.debug("MAP","MapType=" + AppConstants.MAP_TYPE_INDEX);
		}
	}
	
	/*
	 * Respond for user request to change measures
	 */
	public void doUnitsMeasureChange() {
		// Unit changes matter only for labeled icons, which carry altitude and speed text, so
		// images are rebuilt only while labels are in use.
		if (lastProcessedCount != null && lastProcessedCount <= AppConstants.MAX_AIRCRAFTS_WITH_LABEL) {
			doUpdateAllImages();
		}
	}
	
	/*
	 * Respond for user request to change time zone
	 */
	public void doTimeZoneChange() {
		// refresh selected ballon
		synchronized (flights) {
			// Redraws the open balloon under the lock and keeps the buttons and brightness bar
			// hidden while it shows.
			if (selectedFlight != null) {
				//refresh selected details
				FlightEntity flight = flights.get(selectedFlight.getUniqueId());
				if (flight != null && flight.getMarker() != null) {
					ballonHelper.updateDetails(false);
					customLocationButton.setVisibility(View.INVISIBLE);
		    		customBrightness.setVisibility(View.INVISIBLE);
					layoutBar.setVisibility(View.INVISIBLE);
				} 
			}
		}
	}
	
	private LogonDialogFrame logonDialogFrame;
	
	/**
	 * The dialog's callback continues startup with onMapLoaded and onUserInitialized, or finishes
	 * the activity when the user did not connect.
	 */
	private void doEliteLogonDialog() {
		logonDialogFrame = new LogonDialogFrame(getActivity(), new ILogonDialogResponse() {
			@Override
			public void dialogClosed(boolean userConnected) {
				// continue application run
				if (userConnected) {
					listener.onMapLoaded();
					listener.onUserInitialized(true);
				} else {
					getActivity().finish();
				}
			}
		});
		logonDialogFrame.showLoginDialog();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code with RESULT_OK, while a logon dialog exists, passes the returned
		// account name to the dialog.
		if (requestCode == 22136 && resultCode == Activity.RESULT_OK && logonDialogFrame != null) {
			logonDialogFrame.setNewAccountName(data.getStringExtra("NEW_ACCOUNT_NAME"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onInfoReceived(Integer flightId, JSONObject infoObject) {
		
		// Replies for a flight that is no longer selected are dropped.
		if (selectedFlight == null || !selectedFlight.getUniqueId().equals(flightId)) {
			Logger.debug("LOG", "Info ignored - wrong flight selected " + selectedFlight);
			return;
		}
		
		// A null reply or one with an error key shows a toast and leaves the slide closed. A valid
		// reply fills the balloon and opens the slide.
		if (infoObject != null && !infoObject.has("error")) {
			ballonHelper.setDetails(flightId, infoObject);
			ballonHelper.updateDetails(true);
            ViewHolder.slideView(slideInfo, slideInfo2, true);
			customLocationButton.setVisibility(View.INVISIBLE);
			customBrightness.setVisibility(View.INVISIBLE);
			layoutBar.setVisibility(View.INVISIBLE);
		} else {
			Logger.debug("LOG", "info ignored for received id=" + flightId + " selected=" + (selectedFlight == null ? "null" : selectedFlight.getUniqueId()));
			if (infoObject != null) {
				try {
					Logger.debug("LOG", "Info request response = " + infoObject.getString("error"));
				} catch (JSONException e) {}
			}
			Toast.makeText(getActivity(), "No flight information found, please try again", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * postSelectedFlightId is cleared first. A later call for a flight that exists therefore
	 * cancels any pending selection, and one for an unknown flight replaces it.
	 */
	public void selectFlightById(Integer uniqueId) {
		synchronized (flights) {
			postSelectedFlightId = null;
			FlightEntity flightEntity = flights.get(uniqueId);
			if (flightEntity != null) {
				flightClicked(flightEntity);
			} else {
				postSelectedFlightId = uniqueId;
			}
		}
	}

	private IServerCallbackListener listener;
	private DataRequestHelper dataRequestHelper;
	private TrackRequestController trackRequestController;
	private InfoRequestController infoRequestController;
	private CustomMapFragment fragment;
	/**
	 * True while search results from setFlightsList are shown. It blocks live merges and redraws
	 * until deselectCurrentFlight or setAirportList clears it.
	 */
	private boolean searchRes = false;
	/**
	 * Keyed by unique id and also used as the lock for selection and marker work. Ascending-id
	 * iteration decides which flight wins a cluster cell.
	 */
	private TreeMap<Integer, FlightEntity> flights;
	private TreeMap<String, AirportEntity> airports;
	/**
	 * Zoom level at which dLat and dLon were last computed. It is null until the first redraw.
	 */
	private Float prevZoom;
	/**
	 * Latitude and longitude size, in degrees, of one 20 px clustering cell.
	 */
	private Double dLat;
	private Double dLon;
	private TrackHelper trackHelper;
	private GoogleMap map;
	private Handler postUpdateFlightsHandler;
	private LocationHelper locationHelper;
	private View slideInfo;
	private View slideInfo2;
	private BallonHelper ballonHelper;
	private TimerHelper mapUpdateTimer;
	/**
	 * Ticks left before a map that has not loaded is forced through initialization.
	 */
	private int mapLoadTimeout;
	private View splashImage;
	/**
	 * Set by refreshVisibleFlights and cleared by the merges. While true, the timer extrapolates
	 * markers and isInRange also accepts marker positions.
	 */
	private boolean animationEnabled;
	private RelativeLayout mapLayer;
	private SeekBar brightness;
	private ImageView customBrightness;
	private ImageView customLocationButton;
	private LinearLayout layoutBar;
	private Animation out;
	private FlightEntity selectedFlight;
	/**
	 * Visible flight count from the last refreshVisibleFlights pass. It drives the label and
	 * tiny-icon thresholds and the 100-flight animation limit.
	 */
	private Integer lastProcessedCount;
	private Bitmap bitmap = null;
	/**
	 * Id of a flight that selectFlightById could not find yet. The next redraws try to select it.
	 */
	private Integer postSelectedFlightId;
	private AppSettings appSettings;
	
	private View buttonsLayout;
	
	/**
	 * Used by the framework when recreating the fragment; listener stays null.
	 */
	public BasicMapActivity() {
	}
	
	public BasicMapActivity(IServerCallbackListener listener) {
		Logger.debug("MAP","BasicMapActivity constructor");
		this.listener = listener;
	}

	/**
	 * Set by onStartMapDrag and cleared by onUpdateMapAfterUserInteraction. While true, redraws
	 * and update scheduling are skipped.
	 */
	private boolean mapIsDragging;

	/**
	 * Only clears the flag. It does not itself schedule a redraw.
	 */
	@Override
	public void onUpdateMapAfterUserInteraction() {
		Logger.debug("MSG","stop drag");
		mapIsDragging = false;
	}

	/**
	 * Cancels pending data requests and any queued redraw, so markers are not rebuilt while the
	 * map is being moved.
	 */
	@Override
	public void onStartMapDrag() {
		Logger.debug("MSG","begin drag");
		mapIsDragging = true;
		dataRequestHelper.stop();
		postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
	}
	
	public boolean isMapDragging() {
		return mapIsDragging;
	}
	
	/**
	 * Starts the first data request and hides the splash. Once the splash is GONE,
	 * requestUpdateCycle and long-press favourites become active.
	 */
	public void initializationComplete() {
		Logger.debug("MAP","Long press delay: " + ViewConfiguration.getLongPressTimeout() + "ms");
		dataRequestHelper.requestDataDelay(AppConstants.MAP_UPDATE_DELAY);
		listener.closeSplash();
		splashImage.setVisibility(View.GONE);
	}
	
	public void onDataRequestPeriodChange() {
		dataRequestHelper.setPeriod(AppConstants.DATA_REQUEST_TIMEOUT);
	}
	
	private void requestUpdateCycle() {
		Logger.debug("LOG", "requestUpdateCycle - dragging: " + mapIsDragging);
		 
		// Camera moves schedule a data request after MAP_UPDATE_DELAY and a redraw after
		// FLIGHTS_UPDATE_DELAY. The
		// removeCallbacks collapses rapid moves into one redraw.
		if (mapLoadedInternal && !mapIsDragging) {
			// Nothing is scheduled until initializationComplete has hidden the splash.
			if (!mapIsDragging && splashImage.getVisibility() == View.GONE) {
				dataRequestHelper.requestDataDelay(AppConstants.MAP_UPDATE_DELAY);
				postUpdateFlightsHandler.removeCallbacks(updateFlightsData);
				postUpdateFlightsHandler.postDelayed(updateFlightsData, AppConstants.FLIGHTS_UPDATE_DELAY);
			}
		}
	}
	
	/*
	 * called from ui
	 */
	public void setFlightsList(TreeMap<Integer, FlightEntity> flights) {
		// Deselects first, outside the lock. It then removes all existing flight markers, merges
		// the results into the live map, and creates a marker for each result regardless of bounds
		// or clustering. searchRes then stops live updates from redrawing.
		deselectCurrentFlight();
		synchronized (this.flights) {
			//reset icons
			for (Map.Entry<Integer, FlightEntity> entry : this.flights.entrySet()) {
				FlightEntity value = entry.getValue();
				value.setVisible(false);
				if (value.getMarker() != null) {
					value.getMarker().remove();
					value.setMarker(null);
				}
			}
		
			// Result entities replace live ones with the same id. Other live flights stay in the
			// map without markers.
			this.flights.putAll(flights);
			searchRes = true;
			//set icons for flights on screen
			for (Map.Entry<Integer, FlightEntity> entry : flights.entrySet()) {
				FlightEntity value = entry.getValue();
				value.setVisible(true);
				// ALTER_NEW makes processFlightChanges create a marker for every result.
				value.setFlags(FlightEntity.ALTER_NEW);
				processFlightChanges(value);
			}
		}
	}
	
	/*
	 * called from ui
	 */
	public void setAirportList(TreeMap<String, AirportEntity> airports) {
		// Clearing searchRes lets the next live flight batch and redraw resume.
		searchRes = false;
		synchronized (this.airports) {
			for (Map.Entry<String, AirportEntity> entry : this.airports.entrySet()) {
				AirportEntity value = entry.getValue();
				value.setVisible(false);
				if (value.getMarker() != null) {
					value.getMarker().remove();
					value.setMarker(null);
				}
			}
			
			this.airports.putAll(airports);
			for (Map.Entry<String, AirportEntity> entry : airports.entrySet()) {
				AirportEntity value = entry.getValue();
				value.setVisible(true);
				processAirportChanges(value);
			}
		}
	}
	
	/**
	 * Leaves 50 px of padding around the bounds. Per the Maps API, newLatLngBounds with padding
	 * only works after the map has been laid out.
	 */
	public void moveCamera(LatLngBounds.Builder bounds) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
}
