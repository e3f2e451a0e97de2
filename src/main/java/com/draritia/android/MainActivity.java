/*
 * Hosts the app's main screen: a map fragment kept in one frame and every other screen swapped
 * into a second frame, both driven by drawer selections routed through selectItem. onCreate sets
 * the build-type flags from the package name, starts the license check for PRO builds, the HTTP
 * manager, the database, the Google sign-in client and the Facebook session helper, then shows the
 * map. Startup finishes only once the map has loaded and the user connection has been reported;
 * each related callback rechecks both flags. Server and preference callbacks are mostly forwarded
 * to the map fragment. Social logins report their results to the login dialog stored in the dialog
 * field.
 */
package com.draritia.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.interfaces.IDrawerItemSelect;
import com.draritia.android.interfaces.IInAppQueryCompleted;
import com.draritia.android.interfaces.IOnDialogClosed;
import com.draritia.android.interfaces.IPreferenceListener;
import com.draritia.android.interfaces.IProcessComplete;
import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.UserInitController;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppRater;
import com.draritia.android.utils.AppSettings;
import com.draritia.android.utils.CoverageDialog;
import com.draritia.android.utils.Database;
import com.draritia.android.utils.DrawerHelper;
import com.draritia.android.utils.FeedbackDialog;
import com.draritia.android.utils.FreeHelper;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.LicenseHelper;
import com.draritia.android.utils.Logger;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for server data, drawer selection, preference changes, in-app
 * queries and Google client connection events, and as the click listener for the Google sign-in
 * button.
 */
public class MainActivity extends Activity implements IServerCallbackListener, IDrawerItemSelect, IPreferenceListener, IInAppQueryCompleted, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, View.OnClickListener
{
	/**
	 * Request codes for activities started for a result. They differ from RC_SIGN_IN (0) and from
	 * the literal codes in onActivityResult, so each reaches its own case there.
	 */
	private static final int REQ_SHARE		= 0x0100;
	private static final int REQ_AUGMENTED	= 0x0200;
	
	/**
	 * Title of the screen now shown; isMapFragment, isSearchFragment and isFavoritesFragment
	 * compare it to decide which screen is active.
	 */
	private CharSequence mTitle;
	/**
	 * Indexed by the AppConstants.FRAGMENT_ values, so the array must have an entry for every
	 * position selectItem can receive.
	 */
	private String [] mActionTitles;
	/**
	 * Most recent fragment placed in the common frame; it is removed when the map is selected
	 * again.
	 */
	private Fragment currentFragment;
	/**
	 * Created once, by the first selectItem(FRAGMENT_MAP) call, and reused afterwards.
	 */
	private BasicMapActivity mapFragment=null;

	private DrawerHelper drawerHelper;
	private Database db;
	private UserInitController userInitController;
	private InAppDialog inAppFrame;
	private FrameLayout frameMap;
	private FrameLayout frameCommon;
	
	/**
	 * Set by onUserInitialized; canStartTimers needs both this flag and mapLoaded to be true.
	 */
	private boolean userConnected;
	private boolean mapLoaded;
	
	private UiLifecycleHelper uiHelper;
	/**
	 * On each Facebook session change, logs the state and requests the user's profile; the email
	 * property goes to the login dialog, and any exception during that step is caught and only
	 * logged.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					try{
						String email = user.getProperty("email").toString();
						dialog.FacebookLogin(email);
						Log.d("emailFB", email);
					}catch(Exception e){
						Log.d("emailFB", "asdasd");
					}
						
				}
			});
			
		}
		
	};
	
	 private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	        if (state.isOpened()) {
	            Log.i("RB24FB", "Logged in...");
	        } else if (state.isClosed()) {
	            Log.i("RB24FB", "Logged out...");
	        }
	 }
	 
	    
	/**
	 * Non-null only in PRO builds, which is why onDestroy checks it before closing.
	 */
	private LicenseHelper licenseHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Logger.debug("RB24", "MainActivity onCreate");
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait; tablets keep the orientation the system picks.
		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		   
		DraritiaApplication.setAppContext(this.getApplicationContext());
		this.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		// Maps are initialised before selectItem below creates the map fragment.
		MapsInitializer.initialize(this.getApplicationContext());
		
		// get/set device Id
		AppConstants.deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
		Logger.debug("RB24", "DeviceId = "+AppConstants.deviceId);
		
		mTitle = getTitle();
		mActionTitles = getResources().getStringArray(R.array.action_array);

		// Must run before selectItem, because several of its branches call FreeHelper.doUse.
		FreeHelper.init(this);
		
		drawerHelper = new DrawerHelper(this);

		currentFragment = null;

		// enable ActionBar app icon to behave as action to toggle nav drawer
		final ActionBar actionBar = getActionBar();
		// The action bar stays hidden until closeSplash shows it.
		actionBar.hide();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

				
		// Must come before the isPRO check below, which reads the flags this call sets.
		initApplicationType();
		userConnected = false;
		mapLoaded = false;
				
		if (AppConstants.isPRO)
		{
			licenseHelper = new LicenseHelper(this);
			licenseHelper.doCheck();
		}
		else
			licenseHelper = null;
		inAppFrame = null;

		// initialize HttpManager
		HttpManager.initialize();

		// Used by onAppendFavourite to store saved map positions.
		db = new Database(this);

		// Both frames must be looked up before selectItem(FRAGMENT_MAP) below toggles their
		// visibility.
		frameMap = (FrameLayout) findViewById(R.id.content_frame_map);
		frameCommon = (FrameLayout) findViewById(R.id.content_frame);

		// initialize BasicMapActivity
		this.mapFragment = null;
		// The client is only built here; it connects when the sign-in button is clicked and is
		// disconnected in onStop or on Google logout.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
        	.addConnectionCallbacks(this)
        	.addOnConnectionFailedListener(this)
    		.addApi(Plus.API)
    		.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		// initialize UserInitController
		userInitController = new UserInitController(this);
		// show the map
		this.selectItem(AppConstants.FRAGMENT_MAP);
		
		
		// Receives the Facebook status callback; its onCreate gets the saved state so session data
		// can be restored.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Requests the public profile and email permissions. A session that is neither open nor closed
	 * is opened for reading; any other existing session goes through openActiveSession with the
	 * login UI allowed. When there is no active session, nothing happens.
	 */
	public void onClickLogin() {
	    // initialize facebook login
	    Session session = Session.getActiveSession();
	    List<String> permissions = new ArrayList<String>();
	    permissions.add("public_profile");
	    permissions.add("email");
	     
	    if (session != null){
	            if (!session.isOpened() && !session.isClosed()){
	                session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
	            }else{
	                Session.openActiveSession(this, true, permissions, statusCallback);
	            }
	    }
	}
	
    /**
     * Only acts while connected: it clears the default account, then disconnects.
     */
    public void callGoogleLogout(){
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }


    
    /**
     * An existing session is closed and its token cleared unless it is already closed; with no
     * active session, a new one is created, made active and closed so that any cached token
     * information is cleared.
     */
    public void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }
    
    /**
     * Used for explicit login requests in onClickLogin; it only logs, while the profile lookup
     * happens in the callback field given to uiHelper.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			Log.d("emailFB", "asdasd");
		}
    	
    };
    
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Each flag is true only when the package name ends with its suffix; for example,
	 * com.draritia.android.pro sets isPRO and leaves isELITE and isFREE false.
	 */
	private void initApplicationType()
	{
		AppConstants.isELITE = getApplicationInfo().packageName.endsWith(".elite");;
		AppConstants.isPRO = getApplicationInfo().packageName.endsWith(".pro");;
		AppConstants.isFREE = getApplicationInfo().packageName.endsWith(".free");;
		Logger.debug("INIT", "PKG: "+getApplicationInfo().packageName);
	}
	
	@Override
	protected void onStop()
	{
		Logger.debug("RB24", "MainActivity onStop");
		// Paired with onResume, which reinitialises the manager when isShut reports it was shut
		// down.
		HttpManager.shutdown();
		super.onStop();
		 if (mGoogleApiClient.isConnected()) {
	            mGoogleApiClient.disconnect();
	        }
	}
	
	@Override
	protected void onDestroy() 
	{
		// Both helpers can be null: the license helper outside PRO builds, and the in-app frame
		// whenever it was never assigned.
		if (licenseHelper != null)
			licenseHelper.doClose();
		if (inAppFrame != null)
			inAppFrame.dispose();
		super.onDestroy();
		uiHelper.onDestroy();
	}

  	@Override
	protected void onPause()
	{
		Logger.debug("RB24", "MainActivity onPause");
		// Closing the drawer here means the activity resumes with the drawer closed.
		if (drawerHelper.isDrawerOpen())
			drawerHelper.closeDrawer();
	    super.onPause();
	    // Logs 'app deactivate' App Event.
	    AppEventsLogger.deactivateApp(this);
	    uiHelper.onPause();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    uiHelper.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume()
	{
	    super.onResume();
		Logger.debug("RB24", "MainActivity onResume");

		// Restores what onStop shut down, so network calls work again after the activity returns
		// from the background.
		if (HttpManager.isShut())
			HttpManager.initialize();

		AppSettings appSettings = new AppSettings(this);
		// Non-ELITE builds reconnect on every resume, using the stored email and password.
		if (!AppConstants.isELITE)
			userInitController.initializeConnection(appSettings.getLoginEmail(),appSettings.getLoginPassword());
		
		    // Logs 'app activate' App Event.
		    AppEventsLogger.activateApp(this);
		    
		    Session session = Session.getActiveSession();
		    // Only opened or closed sessions are passed on, so a session still opening is skipped.
		    if (session != null &&
		            (session.isOpened() || session.isClosed()) ) {
		        onSessionStateChange(session, session.getState(), null);
		    }
		    uiHelper.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater(); 
	    inflater.inflate(R.menu.main, menu);   
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Search and favourites are hidden while their own screen is shown, which is detected from
		// the current title.
		MenuItem item = menu.findItem(R.id.action_search);
		item.setVisible(!this.isSearchFragment());
		item= menu.findItem(R.id.action_favorites);
		item.setVisible(!this.isFavoritesFragment());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retValue = true;
		
		// The drawer is toggled before the item is handled, whatever item was chosen.
		if (drawerHelper.isDrawerOpen())
			drawerHelper.closeDrawer();
		else
			drawerHelper.openDrawer();
		
		switch (item.getItemId())
		{
			case R.id.action_search:
				drawerHelper.selectDrawer(AppConstants.FRAGMENT_SEARCH);
				break;
			case R.id.action_favorites:
				drawerHelper.selectDrawer(AppConstants.FRAGMENT_FAVOURITES);
				break;
			case android.R.id.home:
				// On the map screen the home action goes to the default handling; on any other
				// screen it selects the map drawer entry.
				if (isMapFragment())
					retValue = super.onOptionsItemSelected(item);
				else
					drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return retValue;
	}

	/**
	 * The image click listener is attached once the dialog is shown; tapping the image opens the
	 * store listing and dismisses the dialog.
	 */
	@Override
	public void showNoMoreFreeDialog(String name) 
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup);
		dialog.getWindow().setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
		    @Override
		    public void onShow(DialogInterface dlg) 
		    {
				View v = dialog.findViewById(R.id.popupImageId);
				// tapping the popup image opens the PRO version in the market
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draritia.android.pro"));
						startActivity(browserIntent);
						dialog.dismiss();
					}
				});
		    }
		});

		dialog.show();
	}
	
	public void onOptionChangedFree() 
	{
		showNoMoreFreeDialog(null);
	}

	/**
	 * Positions index mActionTitles and the drawer, as the FRAGMENT_ values name them. Branches
	 * that only show a dialog or start another activity return early, so the checked item and
	 * title stay unchanged.
	 */
	private void selectItem(int position)
	{
		switch (position)
		{
			case AppConstants.FRAGMENT_LOGIN:
				// start Login/Logout
				if (!AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_NOT_LINKED))
				{
					new AlertDialog.Builder(this)
						.setIcon(null)
						.setTitle(R.string.app_name)
						.setMessage("Do you really want to logout?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								AppSettings appSettings = new AppSettings(MainActivity.this);
								appSettings.setLoginPassword(null);
								AppConstants.USER_ACCOUNT_TYPE = AppConstants.AccountTypeEnum.AT_NOT_LINKED;
								MainActivity.this.drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
								MainActivity.this.invalidateDrawerMenu();
							}

					    })
					    .setNegativeButton("No", null)
					    .show();
				}
				else
				{
					// The dialog is kept in the field so the Facebook callback and onConnected can
					// pass login results to it.
					dialog = new LogonSignupDialog(this, new IOnDialogClosed()
					{
						public void onDialogClosed()
						{
							MainActivity.this.drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
							MainActivity.this.invalidateDrawerMenu();
						}
					});
					dialog.showLoginDialog();
				}
				return;
			case AppConstants.FRAGMENT_EVENTS:
				// Each gated feature asks FreeHelper.doUse first; when it refuses, only the
				// upgrade dialog is shown and the checked item and title stay as they were.
				if (!FreeHelper.doUse(FreeHelper.FunctionEnum.EVENTS))
				{
					showNoMoreFreeDialog("Flight Events");
					return;
				}
				break;
			case AppConstants.FRAGMENT_NEARBY:
				if (!FreeHelper.doUse(FreeHelper.FunctionEnum.NEARBY_AIRCRAFT))
				{
					showNoMoreFreeDialog("Nearby Aircraft");
					return;
				}
				else
					currentFragment = new NearbyFrame(this);
				break;
				case AppConstants.FRAGMENT_AUGMENTED:
					// When checkCompass returns false, no fragment is created and the switch falls
					// through to the shared display code.
					if (AugmentedFrame.checkCompass(this))
					{
						if (!FreeHelper.doUse(FreeHelper.FunctionEnum.SKY_VIEW))
						{
							showNoMoreFreeDialog("SkyView");
							return;
						}
						else
							currentFragment = new AugmentedFrame();
					}
			break;
			case AppConstants.FRAGMENT_SHARE:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getResources().getString(R.string.app_name) + " " +
						getResources().getString(R.string.app_url) +
						getApplicationInfo().packageName );	
				// The result returns as REQ_SHARE, and onActivityResult then reselects the map.
				startActivityForResult( Intent.createChooser(sendIntent,
						getResources().getString(R.string.action_share)), REQ_SHARE );
				return;
			case AppConstants.FRAGMENT_FEEDBACK:
				new FeedbackDialog(this, new IOnDialogClosed()
				{
					public void onDialogClosed()
					{
						MainActivity.this.drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
					}
				}).showDialog();
				return;
			case AppConstants.FRAGMENT_INAPP:
				// In App billing
				currentFragment = inAppFrame;
				break;
			case AppConstants.FRAGMENT_SETTINGS:
				// settings
				currentFragment = new SettingsFrame(this);
				break;
			case AppConstants.FRAGMENT_COVERAGE:
				// coverage area
				if (isGuest())
				{
					new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.app_name)
					.setMessage("To use this option you have to login first")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							MainActivity.this.selectItem(AppConstants.FRAGMENT_LOGIN);
						}

					})
					.setNegativeButton(R.string.cancel, null)
					.show();
				}
				else
				{
					new CoverageDialog(this, new IOnDialogClosed()
					{
						public void onDialogClosed()
						{
							MainActivity.this.drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
						}
					}).showDialog();
				}
				return;
			case AppConstants.FRAGMENT_ABOUT:
				// about
				currentFragment = new AboutFrame(this);
				break;
			case AppConstants.FRAGMENT_FAVOURITES:
				currentFragment = new FavouritesFrame(this);
				break;
			case AppConstants.FRAGMENT_SEARCH:
				if (!FreeHelper.doUse(FreeHelper.FunctionEnum.SEARCH))
				{
					showNoMoreFreeDialog("Search");
					return;
				}
				else
				{
					// The search screen is built from the map fragment's snapshot; if getSnap is
					// interrupted, currentFragment keeps its earlier value.
					try {
						currentFragment = new SearchFrame(this,this.mapFragment.getSnap());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			case AppConstants.FRAGMENT_MAP:
				// The map fragment is created and placed in the map frame only once; later
				// selections just switch the frames' visibility.
				if (mapFragment==null)
				{

					mapFragment = new BasicMapActivity(this);
					mapFragment.setRetainInstance(false);
					getFragmentManager().beginTransaction().replace(R.id.content_frame_map, mapFragment).commit();
				}
				break;
			case AppConstants.FRAGMENT_SHOPIFY:
				currentFragment = new ShopifyFragment();
				break;
		}

		// Reached only by branches that break; every dialog-only or external-activity branch has
		// already returned.
		drawerHelper.setChecked(position);
		if (position == AppConstants.FRAGMENT_MAP)
		{
			frameMap.setVisibility(FrameLayout.VISIBLE);
			frameCommon.setVisibility(FrameLayout.GONE);
			if (currentFragment != null)
			{
				Logger.debug("POI", "Removing " + currentFragment);
				getFragmentManager().beginTransaction().remove(currentFragment).commit();
			}
		}
		else
		{
			if (currentFragment != null)
				getFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment).commit();
			frameCommon.setVisibility(FrameLayout.VISIBLE);
			frameMap.setVisibility(FrameLayout.GONE);
		}

		// update the title

		this.setTitle(mActionTitles[position]);
	}
	
	@Override
	public void setProgressBar(final boolean bValue)
	{
		// runOnUiThread runs the change at once on the UI thread and posts it otherwise, so
		// callers on any thread can use this.
		MainActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MainActivity.this.setProgressBarIndeterminateVisibility(bValue);
			}
		});
	}
	
	@Override
	  protected void onPostCreate(Bundle savedInstanceState)
	  {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    drawerHelper.syncState();
	  }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    drawerHelper.onConfigurationChanged(newConfig);
	}

	private void canStartTimers()
	{
		// Runs only when both startup conditions hold; each call made while both are true runs
		// initializationComplete and the launch counter again.
		if ((mapLoaded)&&(userConnected))
		{
			Logger.debug("RB24", "Initialization complete");
			this.mapFragment.initializationComplete();
			
			// Increments launch counter
			AppRater.app_launched(this);
		}
	}

	@Override
	public void queryStatus(boolean statusOK)
	{
		// statusOK is only logged; the call just rechecks the startup conditions.
		Logger.debug("LOG", "queryStatus = "+statusOK);
		canStartTimers();
	}

	@Override
	public void onUserInitialized(boolean success)
	{
		// A failed initialisation clears the flag, so the startup work waits for a later success.
		userConnected = success;
		Logger.debug("LOG", "User init = "+success);
		invalidateDrawerMenu();
		canStartTimers();
	}

	@Override
	public void onMapLoaded()
	{
		// Counts as loaded only when the fragment exists and reports that its map is ready.
		mapLoaded = (mapFragment!=null)?this.mapFragment.isMapReady():false; 
		canStartTimers();
	}
	
	private boolean isMapFragment()
	{
		// Valid because selectItem always sets titles from mActionTitles; dialog-only branches
		// leave the title, and so the result, unchanged.
		return mTitle.equals(mActionTitles[AppConstants.FRAGMENT_MAP]);
	}
	
	private boolean isSearchFragment()
	{
		return mTitle.equals(mActionTitles[AppConstants.FRAGMENT_SEARCH]);
	}
	
	private boolean isFavoritesFragment()
	{
		return mTitle.equals(mActionTitles[AppConstants.FRAGMENT_FAVOURITES]);
	}
	
	@Override
	public void setTitle(CharSequence title) 
	{
		// Keeping mTitle here as well as on the action bar keeps the screen checks in step with
		// what is shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	public void onTitleImageChange()
	{
		// Each preference change below is forwarded only when the map fragment exists; otherwise
		// it is dropped.
		if (this.mapFragment != null)
			this.mapFragment.doUpdateAllImages();
	}
	
	@Override
	public void onLocationRequestChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.doLocationRequestChange();
	}
	
	@Override
	public void onMapTypeChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.doMapTypeChange();
	}
	
	@Override
	public void onDataRequestPeriodChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.onDataRequestPeriodChange();
	}
	
	@Override
	public void onNewsRequestPeriodChange() {
		
	}
	
	@Override
	public void onUnitsMeasureChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.doUnitsMeasureChange();
	}
	
	@Override
	public void onTimeZoneChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.doTimeZoneChange();
	}
	
	@Override
	public void onDeviceSleepOptionChange()
	{
		if (this.mapFragment != null)
			this.mapFragment.setDeviceSleepOption();
	}
	
	@Override
	public void onItemSelected(int position) 
	{
		this.selectItem(position);
	}

	@Override
	public void closeSplash()
	{
		// Shows the action bar that onCreate hid, with the transparent menu icon and no title.
		this.getActionBar().setIcon(R.drawable.transparente_menu);
		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().show();
	}
	
	@Override
	public String getMapBoundary() throws Exception
	{
		// mapFragment is set in onCreate through selectItem(FRAGMENT_MAP) and never nulled, so the
		// unchecked calls on it here and below depend on onCreate having finished.
		return this.mapFragment.getMapBoundary();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// RC_SIGN_IN is 0, which matches no case, so Google sign-in results go to uiHelper in the
		// default branch and are then handled after the switch.
		switch (requestCode)
		{
			case 22136:
			{
				// forwarded to the map fragment
				if (this.mapFragment != null)
					this.mapFragment.onActivityResult(requestCode, resultCode, data);
				break;
			}
			case REQ_SHARE :
			{
				// go back to the map
				drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
				break;
			}
			case REQ_AUGMENTED :
			{
				// go back to the map
				drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
				break;
			}
			case 4660 :
			{
				// in-app billing result
				if (inAppFrame != null)
					inAppFrame.handleInAppActivityResult( requestCode, resultCode, data );
				 break;
			}
			default:
				uiHelper.onActivityResult(requestCode, resultCode, data);
				
		}

		// The base class sees every result, whichever case handled it.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN) {
	        // A result other than OK ends the pending sign-in click; a reconnect is tried for any
	        // result except RESULT_CANCELED while the client is not connected.
	        if (resultCode != RESULT_OK) {
	            mSignInClicked = false;
	        }

	        mIntentInProgress = false;

	        if (!mGoogleApiClient.isConnected() && resultCode!=RESULT_CANCELED) {
	            mGoogleApiClient.reconnect();
	        }
	    }
	}

	@Override
	public void onDataReceived(String dataString, IProcessComplete proc, boolean isAirports) 
	{
		// Airport data arrives as a JSON array and flight data as a JSON object; a parse error is
		// printed, and proc is then never passed to the map.
		if (!isAirports)
			try 
			{
				this.mapFragment.updateFragmentView(new JSONObject(dataString), proc);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}  
		else
			try 
			{
				this.mapFragment.updateAirports(new JSONArray(dataString), proc);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}  
	}
	
	@Override
	public void returnStatus(boolean error, String message )
	{
	}
	
	@Override
	public void registerEliteAccount( String token, String sku )
	{
	}
	
	@Override
	public void onAppendFavourite( String text, LatLng coord, Float zoom )
	{
		Logger.debug("RB24", "Adding "+text+" at "+coord.toString()+" zoom="+zoom);
		// Stores the label together with the latitude, longitude and zoom of the saved position.
		db.insertProfile(text, coord.latitude, coord.longitude, zoom);
	}
	
	@Override
	public void navigateMap(LatLng geoPoint, Float zoom, boolean useOffset )
	{
		// The camera moves before the map drawer entry is selected.
		this.mapFragment.navigateMap(geoPoint, zoom, useOffset);
		this.drawerHelper.selectDrawer(AppConstants.FRAGMENT_MAP);
	}


	@Override
	public void onNewsReceived(JSONArray news) {
		
	}
	
	@Override
	public void navigateMapBoundries(LatLngBounds.Builder bounds ) {
		this.mapFragment.moveCamera(bounds);
		
	}


	private static final int RC_SIGN_IN = 0;

    public static final String SOCIAL_PASSWORD = "socialLogin";

    // Client used to interact with Google APIs
    private GoogleApiClient mGoogleApiClient;

    // A flag indicating that a PendingIntent is in progress and prevents us
    // from starting further intents.
    private boolean mIntentInProgress;

    /**
     * Set when the sign-in button starts a connection; cleared on a successful connection or a
     * result other than OK.
     */
    private boolean mSignInClicked;
	/**
	 * Assigned by the login branch of selectItem or by setDialog, and read by the Facebook profile
	 * callback and onConnected.
	 */
	private LogonSignupDialog dialog;

    @Override
	public void setAirportList(TreeMap<String, AirportEntity> airports) 
	{
		this.mapFragment.setAirportList(airports);
	}

	@Override
	public void setFlightsList(TreeMap<Integer, FlightEntity> flights) {
		this.mapFragment.setFlightsList(flights);
	}

	@Override
	public Location getCurrentLocation() {
		// Stays null until the map fragment exists.
		Location loc = null;
		if (this.mapFragment != null)
			loc = this.mapFragment.getMyLocation();
		return loc;
	}

	@Override
	public void selectFlightById(Integer uniqueId) {
		if (this.mapFragment != null) 
			this.mapFragment.selectFlightById(uniqueId); 
		
	}
	
	private boolean isGuest()
	{
		return AppConstants.USER_ACCOUNT_TYPE.equals(AppConstants.AccountTypeEnum.AT_NOT_LINKED);  
	}

	private void invalidateDrawerMenu()
	{
		// The drawer's login entry reads logout for linked accounts and login for guests.
		if (!this.isGuest())
			drawerHelper.setItemText(AppConstants.FRAGMENT_LOGIN, this.getString(R.string.logout));
		else
			drawerHelper.setItemText(AppConstants.FRAGMENT_LOGIN, this.getString(R.string.login));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.sign_in_button:
            // A click during an ongoing connection attempt is ignored, so connect is not called
            // twice.
            if (!mGoogleApiClient.isConnecting()) {
                mSignInClicked = true;
                mGoogleApiClient.connect();
            }
            break;
    }
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only one resolution runs at a time; its result comes back to onActivityResult under
		// RC_SIGN_IN. A failure without a resolution is ignored.
		if (!mIntentInProgress) {
            if (result.hasResolution()) {
                try {
                    mIntentInProgress = true;
                    startIntentSenderForResult(result.getResolution().getIntentSender(),
                            RC_SIGN_IN, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    mIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
            }
        }

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mSignInClicked = false;
		// Passes the connected account name to the login dialog, then refreshes the drawer's login
		// entry.
		dialog.GoogleLogin(Plus.AccountApi.getAccountName(mGoogleApiClient));
        invalidateDrawerMenu();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	/**
	 * Lets the login dialog register itself so that social login results can reach it.
	 */
	public void setDialog(LogonSignupDialog dialog) {
		this.dialog = dialog;
	}

}
