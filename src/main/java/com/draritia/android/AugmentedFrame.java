/*
 * Shows a live camera preview with an overlay that marks nearby objects by their direction from
 * the device heading. onResume goes fullscreen, registers the accelerometer and magnetic sensors,
 * opens the camera and starts a polling chain. In that chain, updateTimerThread calls
 * requestNearby, whose controller answers onNearbyReceived or onNearbyGetError, and each of those
 * posts the next poll. Replies are filtered into workList under its lock. Each magnetic-field
 * event copies that list, computes heading and pitch from smoothed readings, and places every
 * object on cameraOverlay. onPause undoes the sensors, the pending poll, the camera and
 * fullscreen.
 */
package com.draritia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draritia.android.entity.OverlayObject;
import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.server.NearbyRequestController;
import com.draritia.android.skyview.CameraOverlay;
import com.draritia.android.skyview.CameraView;
import com.draritia.android.utils.ARUtils;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.LocationHelper;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.Smoother;
import com.draritia.android.utils.ViewGroupUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class AugmentedFrame extends Fragment implements SensorEventListener, INearbyCallbackListener {
	
    private CameraOverlay cameraOverlay;
    private CameraView cameraView;
    private RelativeLayout mainCameraLayout;
    private SensorManager sensorManager;
    /**
     * Readings from each sensor go through a Smoother, and onSensorChanged uses only the smoothed
     * values.
     */
    private Smoother magneticFieldValues = new Smoother(3);
    private Smoother accelerometerValues = new Smoother(3);
    private LatLng currentPos;
    /**
     * Snapshot of workList taken on each magnetic event, so the drawing loop runs without holding
     * the lock.
     */
    private ArrayList<OverlayObject> sensorList = new ArrayList<OverlayObject>();
    /**
     * Kept in 4x4 form. getRotationMatrix and remapCoordinateSystem accept 9 or 16 elements, and
     * outR is cloned from this array so both sizes match.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    /**
     * Filled by getOrientation with azimuth, pitch and roll in radians.
     */
    private float[] orientation = new float[3];
    private Camera camera = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Distances in onSensorChanged are measured from this position, which is read once per
        // view creation.
        currentPos = LocationHelper.getMyLatLng();
        Log.d("ARD", "lat = " + currentPos.latitude + " lon = " + currentPos.longitude);
        View v = inflater.inflate(R.layout.fragment_camera, container, false);

        // Camera preview
        RelativeLayout cameraFrame = (RelativeLayout) v.findViewById(R.id.cameraContainerId);
        cameraView = new CameraView(getActivity());
        // Kept hidden until onResume hands it an open camera.
        cameraView.setVisibility(View.INVISIBLE);
        cameraFrame.addView(cameraView);
        // Stack the elements
        mainCameraLayout = (RelativeLayout) v.findViewById(R.id.overlayContainerId);
        cameraOverlay = new CameraOverlay(getActivity());
        mainCameraLayout.addView(cameraOverlay);
	
		return v;
	}
	
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer events only feed the smoother. The overlay is recomputed on magnetic-field
        // events, using the latest accelerometer average.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelerometerValues.feed(event.values.clone());
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            sensorList.clear();
            synchronized (workList) {
                sensorList.addAll(workList);
            }
            // process mag field sensor
            magneticFieldValues.feed(event.values.clone());
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                    accelerometerValues.getSmoothValues(), magneticFieldValues.getSmoothValues());
            // handle rotation based on display
            WindowManager mWindowManager = getActivity().getWindowManager();
            // Remapping X to X and Y to Z reports orientation for the device held upright, looking
            // along the camera axis. Each rotation case below turns that mapping with the display.
            int x = SensorManager.AXIS_X;
            int y = SensorManager.AXIS_Z;
            final int screenRotation = mWindowManager.getDefaultDisplay().getRotation();
            if (screenRotation == Surface.ROTATION_0) {// normal rotation
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Z;
            } else if (screenRotation == Surface.ROTATION_90) {// Landscape
                x = SensorManager.AXIS_Z;
                y = SensorManager.AXIS_MINUS_X;
            } else if (screenRotation == Surface.ROTATION_180) {// Portrait and upside down
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Z;
            } else if (screenRotation == Surface.ROTATION_270) {
                x = SensorManager.AXIS_MINUS_Z;
                y = SensorManager.AXIS_X;
            }
            // remapCoordinateSystem needs an output array that is distinct from the input and of
            // the same size, which the clone provides.
            final float[] outR = rotationMatrix.clone();
            // remap the matrix based on the phone rotation
            SensorManager.remapCoordinateSystem(rotationMatrix, x, y, outR);
            SensorManager.getOrientation(outR, orientation);
            float roll = orientation[2];
            float yaw = ARUtils.alignRotation(orientation[0]); 
            // Pitch is negated and bounded between -halfpi and halfpi.
            float pitch = ARUtils.clamp(-orientation[1], -ARUtils.halfpi, ARUtils.halfpi);
            // Taking atan2 of the sine and cosine brings halfpi - yaw into the range -π to π. The
            // result is compared with theta below, which is measured from the east axis toward
            // north.
            final double displayYaw = ARUtils.alignRotation((float) Math.atan2(
                    Math.sin(ARUtils.halfpi - yaw), Math.cos(ARUtils.halfpi - yaw)));
            // Objects within 45 degrees on either side of the heading count as visible, a 90
            // degree window.
            final double pov = Math.toRadians(45);
            cameraOverlay.clear(roll, (float) displayYaw);
            for (OverlayObject s : sensorList) {
                // Offsets are in km on a flat plane: about 111.3 km per degree of latitude, with
                // longitude shrunk by the cosine of the latitude. At 60 degrees north, one degree
                // of longitude is 111.320 × 0.5 ≈ 55.66 km.
                s.latitudeKm = (s.getFLA() - currentPos.latitude) * 111.325;
                s.longitudeKm = (s.getFLO() - currentPos.longitude) * (111.320 * Math.cos(currentPos.latitude * Math.PI / 180.0));
                double r = Math.sqrt(s.longitudeKm * s.longitudeKm + s.latitudeKm * s.latitudeKm);
                // Dividing both arguments by r leaves atan2's result unchanged, so theta is the
                // bearing from east toward north. An object due north has a zero longitude offset
                // and gives atan2(1, 0) = π/2 before alignRotation.
                final double theta = ARUtils.alignRotation((float)Math.atan2(s.latitudeKm / r, s.longitudeKm / r));
                double angle = displayYaw - theta;
                // The difference of two angles can go beyond ±π. These steps move it back by one
                // pi2 turn, so the sign tells which side of the heading the object lies on.
                if (angle > Math.PI)
                    angle = -(ARUtils.pi2 - angle);
                if (angle < -Math.PI)
                    angle += ARUtils.pi2;
                s.visible = ((angle > -pov) && (angle < pov));
                s.distance = (float) r;
                s.pitch = pitch;
                s.signedAngle = (float) angle;
                cameraOverlay.add(s);
            }
            // Requests a redraw with the objects just added.
            cameraOverlay.invalidate();
        }
    }
	
	@Override
	public void onPause(){
		sensorManager.unregisterListener(this, getSensor(sensorManager, Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(this, getSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD));
		// Removes a pending poll. Together with the isResumed checks in the callbacks, this stops
		// the polling chain while paused.
		customHandler.removeCallbacks(updateTimerThread);

        cameraView.setVisibility(View.INVISIBLE);
        // The view lets go of the camera before the camera is stopped and released.
        cameraView.setCamera(null);
        if(camera != null){
            camera.stopPreview();
            camera.release();
        }
		// Undoes the fullscreen flags set in onResume.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		super.onPause();
	}
	
    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open opens the first back-facing camera and throws if it is in use or absent;
            // that case ends here as a null result.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            Log.e("ARD", "Error open camera ", e);
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
	
	@Override
    public void onResume() {
		// Switch to fullscreen
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both sensors report at SENSOR_DELAY_UI, and onPause unregisters the same two sensors.
        sensorManager.registerListener(this, getSensor(sensorManager, Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, getSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        setVisibleRange();
		
        // The first request goes out after 1 s; later ones are posted from onNearbyReceived,
        // onNearbyGetError, or requestNearby while no location is known.
        customHandler.postDelayed(updateTimerThread, 1000);
        camera = getCameraInstance();
		// Check is device has camera 
        if (camera == null) {
            Toast.makeText(getActivity(), "Could not get Camera instance",
                    Toast.LENGTH_LONG).show();
            // Without a camera, the hosting activity is closed.
            getActivity().finish();
        }
        cameraView.setCamera(camera);
        cameraView.setVisibility(View.VISIBLE);
        super.onResume();
    }
    
    private static Sensor getSensor(SensorManager sensorManager, int type) {
        List<Sensor> list = sensorManager.getSensorList(type);
        // Takes the first sensor the manager lists for the type. get(0) throws
        // IndexOutOfBoundsException if the list is empty.
        return list.get(0);
    }
    
    /**
     * Maps a SensorManager accuracy status to a label for logging; any other value gives Unknown.
     */
    public static String getAccuracyText(int accuracy) {
        String accuracyText = "Unknown";
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                accuracyText = "High";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                accuracyText = "Medium";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                accuracyText = "Low";
                break;
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                accuracyText = "Unreliable";
                break;
        }
        return accuracyText;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            Log.d("ARD", "Accelerometer Accuracy Changed: " + getAccuracyText(accuracy));
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            Log.d("ARD", "Magnetic Field Accuracy Changed: " + getAccuracyText(accuracy));
    }
    
    @Override
    public void onDestroy(){
    	// Removes the arMainLayout view from the activity when it is still present.
    	View v = getActivity().findViewById(R.id.arMainLayout);
    	Logger.debug("POI", "ARFrame onDestroy "+v);
    	if(v!=null)
    		ViewGroupUtils.removeView(v);
    	super.onDestroy();
    }	
    
    // A Runnable that updates current data
    private Runnable updateTimerThread = new Runnable() 
    {
	    public void run() 
	    {
	    	// Exceptions from requestNearby are logged here instead of reaching the Handler's
	    	// looper.
	    	try
			{
		        requestNearby();
			}catch(Exception e){Logger.debug("LOG", "Augmented nearby exception: "+e.getMessage());}
	    }

	};
    
    /**
     * The array where we keep current nearby objects
     * for each update operation
     */
	private final ArrayList<OverlayObject> workList = new ArrayList<OverlayObject>();
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, and every poll runs there.
	 */
	private Handler customHandler = new Handler();
    /**
     * Delivers replies to onNearbyReceived and onNearbyGetError on this fragment.
     */
    private NearbyRequestController nearbyRequestController = new NearbyRequestController(this);
    
    /**
     * Request new nearby data from the server
     */
    private void requestNearby() {
		// With a known location, the reply callbacks schedule the next poll. Without one, a retry
		// is posted here after NEARBY_REQUEST_TIMEOUT.
		if(LocationHelper.myLocation!=null){
			Logger.debug("LOG", "Augmented nearby request started: "+AppConstants.NEARBY_RADIUS);
	        nearbyRequestController.run(LocationHelper.myLocation);
        }else{
        	Toast.makeText(getActivity(), "Can't find current location, please try later", Toast.LENGTH_SHORT).show();
        	customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
        }
    }
    
	@SuppressWarnings("unused")
	private void warnBetaDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

        ad.setIcon(null)
          .setTitle(R.string.app_name)
          .setMessage("RadarBox24 Android Skyview feature is still in beta mode.\nReport any possible " +
                  "problems to support@skyview.example")
	      .setPositiveButton("OK", null).show();
	}

    @Override
    public void onNearbyReceived(JSONObject nearbyArray) {
    	/*
    	 * When server respond with nearby array
    	 * parse it and schedule the next request
    	 */     	
    	updateFragmentView(nearbyArray);
        // Schedules the next poll only after this response, so at most one request from this chain
        // is in flight; a reply that lands while paused schedules nothing, as onResume starts anew.
        if (isResumed())
            customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
    }

    @Override
    public void onNearbyGetError(String errorMessage) {
    	// A failed request reschedules just like a successful one, so a single error does not end
    	// polling.
    	if (isResumed())
    		customHandler.postDelayed(updateTimerThread, AppConstants.NEARBY_REQUEST_TIMEOUT);
    }

	public void setVisibleRange() {
	}
	
	private void updateFragmentView(JSONObject nearbyArray) {
        // Built apart from workList, so readers never see a half-filled list.
        ArrayList<OverlayObject> newList = new ArrayList<>();
        Integer nearbyRadiusKm = AppConstants.RADAR_NEARBY_RADIUS;
        try {
            if (nearbyArray!=null) {
                Logger.debug("LOG", "Nearby return " + nearbyArray.length());
                // Each key of the reply object names one entry, which is parsed into an
                // OverlayObject.
                Iterator<String> nearby_it = nearbyArray.keys();
                while (nearby_it.hasNext()) {
                    String key = nearby_it.next();
                    OverlayObject entity = new OverlayObject(nearbyArray.getJSONObject(key), true);
                    // An entry is kept only if it has a distance, lies within the radius, has the
                    // FAL, FLA and FLO values, and has either no FSOURCE or an ADSB source.
                    if (entity.getDistanceFromMe()==null) continue;
                    // Distance is cut to whole km before the check, so with a radius of 12 an
                    // entry at 12.9 km stays.
                    if (entity.getDistanceFromMeKm().intValue() > nearbyRadiusKm.intValue()) continue;
                    if (entity.getFAL() == null || entity.getFLA() == null || entity.getFLO() == null) continue;
                    if (entity.getFSOURCE() == null || entity.getFSOURCE().equals("ADSB")) {
                        newList.add(entity);
                    }
                }
            }else{
                Logger.debug("LOG", "Nearby return empty array!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block publishes whatever was collected. A parse error keeps the entries
            // read before it, and a null reply empties the list.
            synchronized (workList) {
                workList.clear();
                workList.addAll(newList);
            }
        }
	}


    /**
     * Shows an alert that names the missing hardware given in info.
     */
    private static void showDialog(final Context context, String info){
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setIcon(null)
		  .setTitle("SkyView Disabled")
		  .setMessage("To use this feaure your device should have "+info)
		  .setPositiveButton("OK",new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int arg1) {
				  dialog.dismiss();
			  }
		  }).show();
	}
    
    @SuppressWarnings("unused")
	public static boolean checkCompass(Context context){
    	// hasCompass is fixed at true, so this returns true without showing the dialog.
    	boolean hasCompass = true;
    	if(!hasCompass) showDialog(context, "compass");
    	return hasCompass;
    }

}
