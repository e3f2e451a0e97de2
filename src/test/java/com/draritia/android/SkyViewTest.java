/*
 * Opens SkyView at a fixed location with two Robolectric sensors registered, then feeds
 * accelerometer and magnetometer readings that point the phone east or west. The first test checks
 * three things. The preview must start on the camera once it is given a surface. The overlay must
 * mark as visible only nearby aircraft within 45 degrees of the heading. Pausing mid-request must
 * drop the sensor listeners, release the camera and start no further rounds. The other tests cover
 * a location that turns up after the first request, and a camera that cannot be opened, forced by
 * ShadowBusyCamera.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_AUGMENTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.draritia.android.entity.OverlayObject;
import com.draritia.android.skyview.CameraOverlay;
import com.draritia.android.skyview.CameraView;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.LocationHelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** SkyView, the camera preview with the nearby aircraft in view drawn over it. */
public class SkyViewTest extends AppTest {

	/** A device whose camera another app holds: opening it fails as the platform's does. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private SensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetometer;

	private AugmentedFrame openSkyView() {
		setDeviceLocation(51.5, -0.12);
		// Sensors are added to the shadow manager before startMain so they exist when the fragment
		// registers its listeners.
		sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		startMain();
		selectDrawer(FRAGMENT_AUGMENTED);
		return (AugmentedFrame) activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The phone held upright, its camera facing east (x = south) or west (x = north). */
	private void face(boolean east) {
		for (int i = 0; i < 3; i++) {
			// Gravity along +y means the phone is held upright; only the sign of the field's x
			// value switches the facing.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 9.81f, 0 }).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(magnetometer).setValues(new float[] { east ? -20 : 20, -40, 0 }).build());
		}
	}

	/** Checks the overlay marks as visible just the aircraft within 45 degrees of the heading. */
	private int assertDrawnInCone(CameraOverlay overlay, double heading) {
		ArrayList<OverlayObject> objects = ReflectionHelpers.getField(overlay, "objects");
		assertFalse(objects.isEmpty());
		int visible = 0;
		for (OverlayObject object : objects) {
			// Flat-earth offset in km from the device at 51.5, -0.12. A degree of latitude is
			// 111.325 km and a degree of longitude is 111.32 × cos 51.5° ≈ 69.3 km, so 0.1° east
			// is about 6.93 km.
			double north = (object.getFLA() - 51.5) * 111.325;
			double east = (object.getFLO() + 0.12) * 111.32 * Math.cos(Math.toRadians(51.5));
			assertTrue(Math.hypot(north, east) <= AppConstants.RADAR_NEARBY_RADIUS);
			// Bearing minus heading, wrapped into [-180, 180): a bearing of 10 with a heading of
			// 270 gives (10 - 270 + 540) % 360 - 180 = 100.
			double off = (Math.toDegrees(Math.atan2(east, north)) - heading + 540) % 360 - 180;
			// Aircraft within 1 degree of the cone's edge are not checked, since rounding there
			// could go either way.
			if (Math.abs(Math.abs(off) - 45) > 1) {
				assertEquals(object.getFN() + " at " + off, Math.abs(off) < 45, object.visible);
			}
			visible += object.visible ? 1 : 0;
		}
		return visible;
	}

	@Test
	public void drawsNearbyAircraftInViewOverThePreviewAndPauseStopsAll() throws Exception {
		AugmentedFrame frame = openSkyView();
		assertTrue(shadowOf(sensors).hasListener(frame, accelerometer) && shadowOf(sensors).hasListener(frame, magnetometer));
		Camera camera = ReflectionHelpers.getField(frame, "camera");
		CameraView preview = (CameraView) ((ViewGroup) activity.findViewById(R.id.cameraContainerId)).getChildAt(0);
		assertTrue(preview.isShown());
		// the host hands the preview its surface
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("getSurface") ? new Surface(new SurfaceTexture(0))
						: method.invoke(preview.getHolder(), args));
		preview.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		assertTrue(shadowOf(camera).isPreviewing());
		// The camera must be given exactly the holder that was passed in.
		assertSame(holder, shadowOf(camera).getPreviewDisplay());

		ArrayList<OverlayObject> nearby = ReflectionHelpers.getField(frame, "workList");
		waitUntil("nearby aircraft", () -> !nearby.isEmpty());
		CameraOverlay overlay = (CameraOverlay) ((ViewGroup) activity.findViewById(R.id.overlayContainerId)).getChildAt(0);
		face(true);
		int seen = assertDrawnInCone(overlay, 90);
		face(false);
		seen += assertDrawnInCone(overlay, 270);
		assertTrue(seen > 0);

		// A new first element shows that a full request round has replaced the list.
		Object first = nearby.get(0);
		waitUntil("refreshed", () -> !nearby.isEmpty() && nearby.get(0) != first);
		// paused while the next request is on its way: its late reply starts no new round
		Object requests = ReflectionHelpers.getField(frame, "nearbyRequestController");
		// Idles to just before the request timeout, then steps in 10 ms increments, at most 1000
		// of them, until a request is in flight.
		idle(AppConstants.NEARBY_REQUEST_TIMEOUT - 200);
		for (int i = 0; i < 1000 && ReflectionHelpers.getField(requests, "currentTask") == null; i++) {
			idle(10);
		}
		assertTrue(ReflectionHelpers.getField(requests, "currentTask") != null);
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf(camera).isReleased() && !shadowOf(camera).isPreviewing());
		waitUntil("late reply", () -> ReflectionHelpers.getField(requests, "currentTask") == null);
		Object last = nearby.get(0);
		// Thirty steps of a tenth of the timeout each, three timeouts of clock in all, each with
		// 30 ms of real time for background work. An unchanged first element then shows that no
		// round ran.
		for (int i = 0; i < 30; i++) {
			idle(AppConstants.NEARBY_REQUEST_TIMEOUT / 10);
			Thread.sleep(30);
		}
		assertSame(last, nearby.get(0));
	}

	@Test
	public void locationFoundAfterTheFirstRequestStillBringsAircraft() {
		AugmentedFrame frame = openSkyView();
		// Clearing the shared location is meant to make the first request fail with the toast
		// checked below.
		LocationHelper.myLocation = null;
		idle(1000);
		assertEquals("Can't find current location, please try later", ShadowToast.getTextOfLatestToast());
		// Setting a location afterwards must still lead to a later request that brings aircraft.
		setDeviceLocation(51.5, -0.12);
		ArrayList<OverlayObject> nearby = ReflectionHelpers.getField(frame, "workList");
		waitUntil("nearby aircraft", () -> !nearby.isEmpty());
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void withoutCameraTellsTheUserAndCloses() {
		openSkyView();
		idle(100);
		assertEquals("Could not get Camera instance", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
