/*
 * Fills the info balloon for one selected flight from a JSON object and keeps a slow crossfade of
 * two aircraft photos running while the balloon is open. The constructor binds every widget by id
 * once, taking them all from the second view on tablets and splitting them between the first and
 * second views on phones. setDetails must be called before either updateDetails overload, because
 * every getValue lookup reads the object it stores. updateDetails(boolean) writes all texts,
 * visibilities and phone container heights, then calls Init, which restarts a Timer whose ticks
 * post the crossfade to a Handler. Downloaded photos are cached by URL in two parallel lists so
 * later ticks reuse them.
 */
package com.draritia.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.R;
import com.draritia.android.web.DownloadImageTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BallonHelper  {
	/**
	 * First view passed in; its context and resources supply every dimension, and it is the parent
	 * view handed to each image task.
	 */
	private View parent;
	private View parent2, parent3;

	private ImageView infoImage, infoImage2;
	private ImageView infoLogo;

	private TextView infoModelModes, infoAircraft, infoAR;
	private TextView infoAlt, infoAltSpeed, infoSpeed,infoCourse, infoStation, infoSquawk, infoFlight, infoFN;
	private TextView infoFrom, infoTo, infoFromCity, infoToCity;
	private TextView infoTimeDst, infoTimeOrg, infoPhotographer;
	private TextView infoTimeOrg2, infoTimeDst2;
	
	private View infoFlightContainer;
	private View timeContainer1, timeContainer2;
	private View fromToContainerFull, fromToContainerShort;
	private View imageContainer2;
	private SeekBar seekBar;

	/**
	 * Crossfade phase flag: false means the next tick fades infoImage in and loads ptn1, true
	 * means it fades infoImage2 in and loads ptn2.
	 */
	private boolean useSecondImage;

	/**
	 * Replaced by a new instance on each Init, because a cancelled Timer cannot schedule again.
	 */
	private Timer timer;
	private TimerTask task;
	/**
	 * Set by the first Init; it lets Stop skip cancelling when no timer has been created yet.
	 */
	boolean init = false;

	/**
	 * Index of the most recent cache hit in requests, or -1 when the last lookup missed.
	 */
	int selected = 0;
	/**
	 * URLs of downloaded photos; entry i of this list belongs to entry i of images, and both grow
	 * together in CachingImageTask only.
	 */
	private List<String> requests;
	private List<Bitmap> images;

	/**
	 * Added to the fpg value before it goes to the seek bar, so fpg 50 sets progress 53 of the
	 * maximum of 106.
	 */
	private static final int PROGRESS_MARGIN = 3;
	
	/**
	 * Details for the current flight; getValue reads every field from it.
	 */
	private JSONObject infoObject;
	private Integer flightId;
	private View mainContainerBot, mainContainerTop;
	
	private LinearLayout layoutStationContainer;
	
	private DownloadImageTask imageTask, logoTask;

	private TextView idTextSquawk, idTextVS, VSbuffer;

	/**
	 * The third view is stored only; widget lookup uses the first two.
	 */
	public BallonHelper(View view, View view2, View view3)
	{
		this.parent = view;
		this.parent2 = view2;
		this.parent3 = view3;

		useSecondImage = false;

		requests = new ArrayList<String>();
		images = new ArrayList<Bitmap> ();

		imageTask = null;
		logoTask = null;

		loadControls(view, view2, view3);

		airlinersUrl = null;
	}

	/**
	 * On tablets every widget comes from view2, so VSbuffer, mainContainerTop and
	 * layoutStationContainer stay null there. Phone-only code is guarded by isTablet checks to
	 * match.
	 */
	private void loadControls(View view, View view2, View view3)
	{
		// Texts first
		if(DraritiaApplication.isTablet()){
			infoImage = (ImageView) view2.findViewById(R.id.idBallonAircraftImage);
			infoImage2 = (ImageView) view2.findViewById(R.id.idBallonAircraftImage2);
			infoLogo = (ImageView) view2.findViewById(R.id.idBallonLogo);

			infoFrom = (TextView) view2.findViewById(R.id.idBallonFrom);
			infoFromCity = (TextView) view2.findViewById(R.id.idBallonFromFull);

			infoTo = (TextView) view2.findViewById(R.id.idBallonTo);
			infoToCity = (TextView) view2.findViewById(R.id.idBallonToFull);

			infoFN = (TextView) view2.findViewById(R.id.idBallonFLight);
			infoFlight = (TextView) view2.findViewById(R.id.idBallonFN);

			seekBar = (SeekBar) view2.findViewById(R.id.idBallonProgress);

			infoTimeOrg = (TextView) view2.findViewById(R.id.idBallonTimeOrg);
			infoTimeDst = (TextView) view2.findViewById(R.id.idBallonTimeDst);

			infoTimeOrg2 = (TextView) view2.findViewById(R.id.idBallonTimeOrg2);
			infoTimeDst2 = (TextView) view2.findViewById(R.id.idBallonTimeDst2);

			infoPhotographer = (TextView) view2.findViewById(R.id.idBallonPhotographer);

			timeContainer1 = view2.findViewById(R.id.idBallonLayoutTime1);
			timeContainer2 = view2.findViewById(R.id.idBallonLayoutTime2);
			
			mainContainerBot = view2.findViewById(R.id.idBallonImageContrainer);
			fromToContainerFull = view2.findViewById(R.id.idBallonContainerFromToFull);
			fromToContainerShort = view2.findViewById(R.id.idBallonContainerFromToShort);
			imageContainer2 = view2.findViewById(R.id.idBallonImageContrainer2);

			infoAircraft = (TextView)view2.findViewById(R.id.idBallonAircraft);
			infoAR = (TextView)view2.findViewById(R.id.idBallonAR);
		}else{
			// On phones the image, route, time and progress widgets come from the first view,
			// while the flight-container height and VSbuffer come from view2.
			infoFlightContainer = view2.findViewById(R.id.idBallonInfoFlight);
			infoImage = (ImageView) view.findViewById(R.id.idBallonAircraftImage);
			infoImage2 = (ImageView) view.findViewById(R.id.idBallonAircraftImage2);
			infoLogo = (ImageView) view.findViewById(R.id.idBallonLogo);

			infoFrom = (TextView) view.findViewById(R.id.idBallonFrom);
			infoFromCity = (TextView) view.findViewById(R.id.idBallonFromFull);

			infoTo = (TextView) view.findViewById(R.id.idBallonTo);
			infoToCity = (TextView) view.findViewById(R.id.idBallonToFull);

			infoFlight = (TextView) view.findViewById(R.id.idBallonFN);

			seekBar = (SeekBar) view.findViewById(R.id.idBallonProgress);

			infoTimeOrg = (TextView) view.findViewById(R.id.idBallonTimeOrg);
			infoTimeDst = (TextView) view.findViewById(R.id.idBallonTimeDst);

			infoTimeOrg2 = (TextView) view.findViewById(R.id.idBallonTimeOrg2);
			infoTimeDst2 = (TextView) view.findViewById(R.id.idBallonTimeDst2);

			infoPhotographer = (TextView) view.findViewById(R.id.idBallonPhotographer);
			
			mainContainerBot = view.findViewById(R.id.idBallonImageContrainer);
			
			timeContainer1 = view.findViewById(R.id.idBallonLayoutTime1);
			timeContainer2 = view.findViewById(R.id.idBallonLayoutTime2);

			fromToContainerFull = view.findViewById(R.id.idBallonContainerFromToFull);
			fromToContainerShort = view.findViewById(R.id.idBallonContainerFromToShort);
			imageContainer2 = view.findViewById(R.id.idBallonImageContrainer2);
			
			infoFlightContainer = view.findViewById(R.id.idBallonInfoFlight);

			infoAircraft = (TextView)view.findViewById(R.id.idBallonAircraft);
			infoAR = (TextView)view.findViewById(R.id.idBallonAR);

			VSbuffer = (TextView) view2.findViewById(R.id.VSbuffer);
			mainContainerTop = view2.findViewById(R.id.idBallonTop);

			layoutStationContainer= (LinearLayout) view2.findViewById(R.id.layoutStationContainer);
		}

		// Texts second
		infoAlt = (TextView) view2.findViewById(R.id.idBallonAlt);
		infoSpeed = (TextView) view2.findViewById(R.id.idBallonSpeed);
		infoCourse = (TextView) view2.findViewById(R.id.idBallonCourse);
		infoSquawk = (TextView) view2.findViewById(R.id.idBallonSquawk);
		infoStation= (TextView)view2.findViewById(R.id.idBallonStation);
		infoModelModes = (TextView) view2.findViewById(R.id.idBallonModeS);
		infoAltSpeed = (TextView) view2.findViewById(R.id.idBallonVS);
		idTextSquawk=(TextView) view2.findViewById(R.id.idTextSquawk);
		idTextVS=(TextView) view2.findViewById(R.id.idTextVS);

		// With PROGRESS_MARGIN added, an fpg of 0 shows as 3 and an fpg of 103 fills the bar.
		seekBar.setMax(106);
		// The progress bar only displays the flight progress; user drags are reverted
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			int originalProgress;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Saved at touch start so that onProgressChanged can restore the value when the
				// user drags.
				originalProgress = seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress set in code arrives with fromUser false and is kept; only a user change
				// is undone, after which both parent views go to ViewHolder.slideView.
				if(fromUser)
				{
					seekBar.setProgress(originalProgress);
					ViewHolder.slideView(parent, parent2, false);
				}
			}
		});

		infoImage.setTag("aircraft");
	}

	private String airlinersUrl;

	/**
	 * Opens the lk1 link stored by updateDetails with an ACTION_VIEW intent. The call does nothing
	 * while the link is empty, including before the first updateDetails.
	 */
	protected void navigateAirliners(Context ctx)
	{
		if(!StringUtils.isEmpty(airlinersUrl))
		{
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(airlinersUrl));
			ctx.startActivity(browse);
		}
	}

	/**
	 * Returns "" when the key is absent, holds JSON null, or getString throws, so callers can pass
	 * the result straight to setText. It needs infoObject to have been set by setDetails.
	 */
	private String getValue(String key)
	{
		String ret = "";

		if(!infoObject.isNull(key))
		{
			try
			{
				ret = infoObject.getString(key);
			}
			catch (JSONException e) { }
		}

		return ret;
	}

	private String getFromBrackets(String aux)
	{
		String ret = "";
		// Uses the first "(" and the first ")": for "London (LHR)" the start is 7 and the end is
		// 11, giving "LHR". With either bracket missing the result is "".
		int start = aux.indexOf("(");
		int end = aux.indexOf(")");

		if(start != -1 && end != -1)
		{
			ret = aux.substring(start+1, end);
		}

		return ret;
	}

	// Inserts a space before the first non-digit character
	private String splitNumber(String aux)
	{
		String ret = "";
		boolean needSpace = true;
		// Only the first non-digit gets a space in front of it: "35000ft" becomes "35000 ft",
		// "N/A" becomes " N/A", and "" stays "".
		for(char c : aux.toCharArray())
		{
			if(c >= '0' && c<= '9' || !needSpace)
			{
				ret += c;
			}
			else
			{
				needSpace = false;
				ret += " ";
				ret += c;
			}
		}

		return ret;
	}

	/**
	 * Cancels any running timer before a new one is built, so repeated calls never leave two
	 * crossfade loops ticking. The first tick comes after 400 ms and later ticks every 5000 ms.
	 */
	public void Init()
	{
		Stop();

		// Resets the phase so each new loop starts by fading infoImage in and loading ptn1.
		useSecondImage = false;

		task = new TimerRun();
		timer = new Timer();
		timer.schedule(task, 400, 5000);

		init = true;
	}

	/**
	 * Ends the crossfade loop once the balloon is closed; Init starts it again.
	 */
	public void Stop()
	{
		if(init) timer.cancel();
	}

	// jsonObject must contain the details for the flight with id = flightId
	public void setDetails(Integer flightId, JSONObject jsonObject)
	{
		this.flightId = flightId;
		try {
			// The flight id is used as a string key, so id 42 reads the entry "42". If that entry
			// is missing, the exception is printed and infoObject keeps the previous flight's
			// details.
			infoObject = jsonObject.getJSONObject(String.valueOf(flightId));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// Logs the whole response indented by two spaces per level.
			Logger.debug("LOG","Ballon helper: "+ jsonObject.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Live alt and speed refresh for the open balloon: it only acts when flightId matches the
	 * flight given to setDetails, so updates for other flights are ignored.
	 */
	public void updateDetails(Integer flightId, Double FAL, Double FGS)
	{
		String sFAL = "", sFGS = "";

		// A null FAL or FGS leaves its text empty, because splitNumber("") returns "".
		if(this.flightId != null && this.flightId.equals(flightId))
		{
			if(FAL != null)
			{
				sFAL = NumericUtils.formatAlt(FAL);
			}
			
			if(FGS != null)
			{
				sFGS = NumericUtils.formatSpd(FGS, true);
			}
			// Update alt and speed
			infoAlt.setText(splitNumber(sFAL));
			infoSpeed.setText(splitNumber(sFGS));
			// Vertical rate still comes from the stored details (fvr), not from the new arguments.
			infoAltSpeed.setText(getValue("fvr"));
			if(!DraritiaApplication.isTablet()){
				VSbuffer.setText(getValue("fvr"));
			}

			Logger.debug("LOG","Ballon alt/speed: "+ sFAL +", "+ sFGS);
		}
	}

	/**
	 * Downloads a photo without holding up the UI thread. The bitmap and URL are stored once the
	 * download has ended, so a failed download adds neither entry and is tried again on the next
	 * tick.
	 */
	private class CachingImageTask extends DownloadImageTask
	{
		/**
		 * Cache key; it is stored only when the download returned a bitmap, so a failed URL is not
		 * cached and is downloaded again on a later tick.
		 */
		private final String url;

		CachingImageTask(String url, boolean useSecondImage)
		{
			super(infoImage, infoImage2, parent, useSecondImage);
			this.url = url;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			if(result != null)
			{
				images.add(result);
				requests.add(url);
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only posts myRunnable to myHandler; the view
	 * animations then run on the handler's thread.
	 */
	public class TimerRun extends TimerTask
	{
		public void run()
		{
			myHandler.post(myRunnable);
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs this helper, which must have one.
	 */
	final Handler myHandler = new Handler();

    /**
     * Each tick fades one photo view out over 250 ms while the other fades in. When the fade-out
     * ends, the next photo URL is loaded and the phase flag is flipped, so ticks alternate between
     * the two views.
     */
    final Runnable myRunnable = new Runnable()
    {
		@SuppressWarnings("deprecation")
		public void run()
		{
			if(useSecondImage)
			{
				// Images are fading. Change to img2
				infoImage.animate()
						.alpha(0f)
						.setDuration(250)
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								// On a cache hit the stored bitmap is handed to the task through
								// setResult and no download starts; on a miss the task downloads
								// the URL and caches it when done.
								String aux = getValue("ptn2");
								imageTask = new CachingImageTask(aux, useSecondImage);
								if((selected = requests.indexOf(aux)) != -1)
								{
									imageTask.setResult(images.get(selected));
								}
								else
								{
									imageTask.execute(new String[] { aux });
								}

								// Fading of second image is done. Set everything back to normal
								useSecondImage = false;
							}
						});

				infoImage2.animate()
						.alpha(1f)
						.setDuration(250)
						.setListener(null);
			}
			else
			{
				// Images are fading. Change to img
				infoImage2.animate()
						.alpha(0f)
						.setDuration(250)
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								// ptn1 goes through the same cache lookup as ptn2 in the other
								// branch, using the flag value from before the flip below.
								String aux = getValue("ptn1");
								imageTask = new CachingImageTask(aux, useSecondImage);
								if((selected = requests.indexOf(aux)) != -1)
								{
									imageTask.setResult(images.get(selected));
								}
								else
								{
									imageTask.execute(new String[] { aux });
								}

								// Fading of first image is done. Switch to the second one next time
								useSecondImage = true;
							}
						});

				infoImage.animate()
						.alpha(1f)
						.setDuration(250)
						.setListener(null);
			}
		}
    };

	/**
	 * Rebuilds the whole balloon from infoObject, so setDetails must come first. It ends by
	 * calling Init, so every call also restarts the photo crossfade from its first phase.
	 * updateImage only controls whether the airline logo is downloaded.
	 */
	public void updateDetails(boolean updateImage)
	{
		infoFlight.setText(getValue("fn1"));
		infoSquawk.setText(getValue("fsq"));
		infoAltSpeed.setText(getValue("fvr"));
		infoCourse.setText(getValue("fhd"));
		infoModelModes.setText(getValue("fms"));
		infoStation.setText(getValue("usr"));

		// VSbuffer exists only on phones and infoFN only on tablets, which is why exactly one of
		// the two is written.
		if(!DraritiaApplication.isTablet()){
			VSbuffer.setText(getValue("fvr"));
		}else{
			infoFN.setText(getValue("fn2"));
		}

		// Prepare image download tasks
		imageTask = new DownloadImageTask(infoImage, infoImage2, parent, useSecondImage);
		logoTask = new DownloadImageTask(infoLogo, null, parent, false);

		// A vertical rate of "" or "0" hides the rate and its label. Tablets use GONE so the row
		// collapses; phones use INVISIBLE so the layout keeps its space.
		if (StringUtils.isEmpty(infoAltSpeed.getText().toString()) || infoAltSpeed.getText().toString().equals("0")) {
			if (DraritiaApplication.isTablet()) {
				idTextVS.setVisibility(View.GONE);
				infoAltSpeed.setVisibility(View.GONE);
			} else {
				idTextVS.setVisibility(View.INVISIBLE);
				infoAltSpeed.setVisibility(View.INVISIBLE);
			}
		}else{
			idTextVS.setVisibility(View.VISIBLE);
			infoAltSpeed.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(infoSquawk.getText().toString())) {
			if (DraritiaApplication.isTablet()) {
				idTextSquawk.setVisibility(View.GONE);
				infoSquawk.setVisibility(View.GONE);
			} else {
				idTextSquawk.setVisibility(View.INVISIBLE);
				infoSquawk.setVisibility(View.INVISIBLE);
			}
		}else{
			idTextSquawk.setVisibility(View.VISIBLE);
			infoSquawk.setVisibility(View.VISIBLE);
		}
		 // Resets the phone flight container to its full height first. Every empty section below
		 // then subtracts its own height from this base, so repeated calls start from the same
		 // value instead of shrinking further each time.
		 if(!DraritiaApplication.isTablet()){
		 infoFlightContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
		 infoFlightContainer.getLayoutParams().height =(int)parent.getContext().getResources().getDimension(R.dimen.image_parent_height_new);
		}

		String photo = getValue("pt1");
		if(StringUtils.isEmpty(photo))
		{
			infoPhotographer.setVisibility(View.INVISIBLE);
		}
		else
		{
			infoPhotographer.setText("\u00a9 " + photo);
			infoPhotographer.setVisibility(View.VISIBLE);
		}

		// Short From and To
		String fromShort = getValue("org2");
		String toShort = getValue("dst2");
		// The short row is hidden only when both codes are empty; if just one is present, the
		// other side shows as empty text.
		if(StringUtils.isEmpty(fromShort) && StringUtils.isEmpty(toShort))
		{
			fromToContainerShort.setVisibility(View.GONE);
			if(!DraritiaApplication.isTablet()){
				ViewGroup.LayoutParams layoutParams;
				layoutParams = infoFlightContainer.getLayoutParams();
				// On phones, a missing short route takes the seek bar's height off the container.
				layoutParams.height = (int) (layoutParams.height - parent.getContext().getResources().getDimension(R.dimen.seekbar_height));
			}
		}
		else{
			fromToContainerShort.setVisibility(View.VISIBLE);
			infoFrom.setVisibility(View.VISIBLE);
			infoFromCity.setVisibility(View.VISIBLE);

			infoFrom.setText(fromShort);
			infoTo.setText(toShort);
		}

		// Full From and To
		String toFull = getValue("dst3");
		String fromFull = getValue("org3");
		// On phones, a missing full route, and later each missing time row, takes one
		// layout_height off the container.
		if(StringUtils.isEmpty(toFull) && StringUtils.isEmpty(fromFull))
		{
			if(!DraritiaApplication.isTablet()){
				ViewGroup.LayoutParams layoutParams;
				layoutParams = infoFlightContainer.getLayoutParams();
				layoutParams.height = (int) (layoutParams.height - parent.getContext().getResources().getDimension(R.dimen.layout_height));
			}
			fromToContainerFull.setVisibility(View.GONE);
		}
		else{
			infoToCity.setVisibility(View.VISIBLE);
			fromToContainerFull.setVisibility(View.VISIBLE);
			infoToCity.setText(toFull);
			infoFromCity.setText(fromFull);
		}

		// Values other than "" and "N/A" are parsed as numbers before formatting; those two are
		// passed to splitNumber unformatted.
		String FAL = getValue("fal");
		if(!StringUtils.isEmpty(FAL) && !FAL.equals("N/A"))
		{
			FAL = NumericUtils.formatAlt(Double.parseDouble(FAL));
		}

		String FGS = getValue("fgs");
		if(!StringUtils.isEmpty(FGS) && !FGS.equals("N/A"))
		{
			FGS = NumericUtils.formatSpd(Double.parseDouble(FGS), true);
		}

		infoAlt.setText(splitNumber(FAL));
		infoSpeed.setText(splitNumber(FGS));

		// -1 marks fpg as missing or "N/A", which hides the seek bar; 0 and above show it.
		Long FPGR = -1L;
		String fpgr = getValue("fpg");
		if(!StringUtils.isEmpty(fpgr) && !fpgr.equals("N/A"))
			FPGR = Long.parseLong(fpgr);

		if (FPGR >= 0) {
			seekBar.setProgress((int) (FPGR.floatValue() + PROGRESS_MARGIN));
			seekBar.setVisibility(View.VISIBLE);
		} else
			seekBar.setVisibility(View.INVISIBLE);
		
		// Kept for navigateAirliners.
		airlinersUrl = getValue("lk1");
		
		infoTimeOrg2.setText("");
		infoTimeDst2.setText("");
		infoTimeOrg2.setText("");
		infoTimeDst2.setText("");
		// Actual and schedule
		String originTimeA = getValue("org5");
		String originTimeS = getValue("org4");
		String destinationTimeA = getValue("dst5");
		String destinationTimeS = getValue("dst4");
		String origintTimez = getValue("org6");
		String destinationtTimez = getValue("dst6");
		// Actual (org5/dst5) and scheduled (org4/dst4) times are formatted with their zone fields
		// (org6/dst6). An empty result hides the matching time row further down.
		String timeOrg = NumericUtils.getFormattedTime(originTimeA, origintTimez);
		String timeOrg2 = NumericUtils.getFormattedTime(originTimeS, origintTimez);
		String timeDst = NumericUtils.getFormattedTime(destinationTimeA, destinationtTimez); 
		String timeDst2 = NumericUtils.getFormattedTime(destinationTimeS, destinationtTimez);
		String colors="";

		// Check difference between actual time and scheduled time
		float increment;
		SimpleDateFormat format;

		try {
			format = new SimpleDateFormat("HH:mm");

			// The pattern is a 24-hour clock and the times carry no date; a parse failure,
			// including an empty value, logs "error" and leaves the text colour unchanged.
			Date timeA = format.parse(destinationTimeA);
			Date timeS = format.parse(destinationTimeS);

			//Find time difference in milliseconds and convert to minutes
			increment = (timeA.getTime() - timeS.getTime()) / (60*1000F);
			// The delay is actual minus scheduled in minutes. Arrival 10:20 against 10:00 gives 20
			// and turns red, while 10:10 gives 10 and stays green. A flight that is early, or that
			// crosses midnight (00:05 against 23:50 gives -1425), also counts as green.
			int color= Color.parseColor("#3d9400");
			if (increment < 15) {
				infoTimeDst.setTextColor(color);
				colors=colors + "green";
			} else {
				infoTimeDst.setTextColor(parent.getResources().getColor(android.R.color.holo_red_light));
				colors=colors+ "red";
			}
		} catch (ParseException e) {
			e.printStackTrace();
			colors=colors+ "error";
		}
		// colors records the outcome for destination then origin, for example "red-green" or
		// "error-error", and is logged once both checks are done.
		colors=colors + "-" ;
		// Set origin time color
		try {
			format = new SimpleDateFormat("HH:mm");

			Date timeA = format.parse(originTimeA);
			Date timeS = format.parse(originTimeS);

			//Find time difference in milliseconds and convert to minutes
			increment = (timeA.getTime() - timeS.getTime()) / (60*1000F);
			int color= Color.parseColor("#3d9400");
			if (increment < 15) {
				infoTimeOrg.setTextColor(color);
				colors=colors + "green";
			} else {
				infoTimeOrg.setTextColor(parent.getResources().getColor(android.R.color.holo_red_light));
				colors=colors+ "red";
			}
		} catch (ParseException e) {
			e.printStackTrace();
			colors=colors+ "error";
		}

		// A row is hidden only when both its origin and destination times are empty.
		if(StringUtils.isEmpty(timeDst) && StringUtils.isEmpty(timeOrg))
		{
			if(!DraritiaApplication.isTablet()){
				ViewGroup.LayoutParams layoutParams;
				layoutParams = infoFlightContainer.getLayoutParams();
				layoutParams.height = (int) (layoutParams.height - parent.getContext().getResources().getDimension(R.dimen.layout_height));
			}
			timeContainer1.setVisibility(View.GONE);
		} else {
			timeContainer1.setVisibility(View.VISIBLE);
			infoTimeOrg.setText(timeOrg);
			infoTimeDst.setText(timeDst);
		}

		if(StringUtils.isEmpty(timeDst2) && StringUtils.isEmpty(timeOrg2))
		{
			if(!DraritiaApplication.isTablet()){
				ViewGroup.LayoutParams layoutParams;
				layoutParams = infoFlightContainer.getLayoutParams();
				layoutParams.height = (int) (layoutParams.height - parent.getContext().getResources().getDimension(R.dimen.layout_height));
			}
			timeContainer2.setVisibility(View.GONE);
		} else {
			timeContainer2.setVisibility(View.VISIBLE);
			infoTimeOrg2.setText(timeOrg2);
			infoTimeDst2.setText(timeDst2);
		}

		Log.d("colors", colors);

		// Set backgrounds
		Bitmap image = ImageManager.getNoImageBitmap();
		// Both photo views get the resized placeholder before the timer starts, so an empty image
		// is never shown while the first download runs.
		infoImage.setImageBitmap(ImageManager.getResizedBitmap(image, (int) (parent.getResources()
				.getDimension(R.dimen.image_width)), (int) (parent.getResources()
				.getDimension(R.dimen.image_height_new))));
		infoImage2.setImageBitmap(ImageManager.getResizedBitmap(image, (int) (parent.getResources()
				.getDimension(R.dimen.image_width)), (int) (parent.getResources()
				.getDimension(R.dimen.image_height_new))));
		infoAircraft.invalidate();
		infoAR.invalidate();
		

		// Execute tasks
		if(updateImage)
			logoTask.execute("http://logos.example/public/img/map/airline_logos/"+ getValue("co1") +".png");
		// Starts the crossfade, whose first tick runs 400 ms from now.
		this.Init();

		// Keep the container at least as tall as the logo container
		if(!DraritiaApplication.isTablet()) {
			// After all reductions, the phone container is raised back to at least
			// logo_container_height, so hiding every optional row cannot make it smaller than the
			// logo area.
			if (infoFlightContainer.getLayoutParams().height <= parent.getContext().getResources().getDimension(R.dimen.logo_container_height)) {
				infoFlightContainer.getLayoutParams().height = (int) parent.getContext().getResources().getDimension(R.dimen.logo_container_height);
			}
		}
	}

	/**
	 * Id last given to setDetails, or null if none has been set yet.
	 */
	public Integer getFlightId()
	{
		return flightId;
	}
}
