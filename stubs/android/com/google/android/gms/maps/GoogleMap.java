// Stand-in for the Google Maps Android API: the map controller over a small plain-shape renderer, written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks the real map delivers later (camera changes, map loaded, snapshots) are posted to
 * the main looper. Touch callbacks come straight from the map view's gesture handling.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final String TAG = "GoogleMapStandIn";
	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	private volatile MapSurface surface;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final Runnable redraw = () -> {
		MapSurface view = surface;
		if (view != null) {
			view.postInvalidate();
		}
	};

	private volatile boolean laidOut;
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private volatile int mapType = MAP_TYPE_NORMAL;
	private volatile boolean myLocationEnabled;
	private volatile OnCameraChangeListener cameraChangeListener;
	private volatile OnMapLongClickListener mapLongClickListener;
	private volatile OnMapLoadedCallback mapLoadedCallback;
	private volatile OnMapClickListener mapClickListener;
	private volatile OnMarkerClickListener markerClickListener;

	GoogleMap() {
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public void moveCamera(CameraUpdate update) {
		MapSurface view = surface;
		int width = view == null ? 0 : view.getWidth();
		int height = view == null ? 0 : view.getHeight();
		setCamera(update.resolve(camera, width, height, density()));
	}

	/** There is no animation: the camera arrives at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		MapSurface view = surface;
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), density());
	}

	public void setMapType(int type) {
		if (type >= MAP_TYPE_NONE && type <= MAP_TYPE_HYBRID) {
			mapType = type;
			redraw.run();
		} else {
			Log.w(TAG, "ignoring unknown map type " + type);
		}
	}

	public int getMapType() {
		return mapType;
	}

	/** The renderer draws no buildings; the switch always takes effect. */
	public boolean setIndoorEnabled(boolean enabled) {
		return true;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// No permission check here; the real map throws SecurityException without location
		// permission.
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/**
	 * While my-location is on: the device's last known GPS fix, else its last network fix.
	 */
	public Location getMyLocation() {
		MapSurface view = surface;
		if (!myLocationEnabled || view == null) {
			return null;
		}
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no last location from " + provider + ": " + e.getMessage());
			}
		}
		return null;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, redraw);
		synchronized (markers) {
			pruneMarkers();
			markers.add(marker);
		}
		redraw.run();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, redraw);
		synchronized (polylines) {
			pruneLines();
			polylines.add(polyline);
		}
		redraw.run();
		return polyline;
	}

	/**
	 * Draws the map view, on the main thread, into a bitmap of its size and hands it over; null
	 * while the view has no size.
	 */
	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(() -> {
			MapSurface view = surface;
			Bitmap bitmap = null;
			if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
			}
			callback.onSnapshotReady(bitmap);
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	/**
	 * The callback fires once, after the map view has first been laid out with a size.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (callback != null && laidOut) {
			postMapLoaded(callback);
		}
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// ---- used by MapFragment and MapSurface

	void bind(MapSurface view) {
		surface = view;
		laidOut = false;
	}

	void onSurfaceSized(MapSurface view, int width, int height) {
		if (view == surface && width > 0 && height > 0 && !laidOut) {
			laidOut = true;
			OnMapLoadedCallback callback = mapLoadedCallback;
			if (callback != null) {
				postMapLoaded(callback);
			}
		}
	}

	Marker[] visibleMarkers() {
		synchronized (markers) {
			pruneMarkers();
			return markers.toArray(new Marker[0]);
		}
	}

	Polyline[] visiblePolylines() {
		synchronized (polylines) {
			pruneLines();
			return polylines.toArray(new Polyline[0]);
		}
	}

	/** A tap hits the topmost marker under it, else the map. */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		Marker[] list = visibleMarkers();
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].hitTest(projection, x, y)) {
				OnMarkerClickListener listener = markerClickListener;
				if (listener == null || !listener.onMarkerClick(list[i])) {
					// Only the camera moves here; by default the real map also opens the marker's
					// info window.
					animateCamera(CameraUpdateFactory.newLatLng(list[i].getPosition()));
				}
				return;
			}
		}
		OnMapClickListener listener = mapClickListener;
		if (listener != null) {
			listener.onMapClick(projection.fromScreen(x, y));
		}
	}

	void onLongPress(float x, float y) {
		OnMapLongClickListener listener = mapLongClickListener;
		if (listener != null) {
			listener.onMapLongClick(getProjection().fromScreen(x, y));
		}
	}

	/** Moves the camera so the map follows a drag of (dx, dy) pixels. */
	void panBy(float dx, float dy) {
		Projection projection = getProjection();
		LatLng target = projection.fromScreen(projection.width / 2.0 + dx, projection.height / 2.0 + dy);
		setCamera(new CameraPosition(target, camera.zoom, 0, 0));
	}

	// ---- private helpers

	private void setCamera(CameraPosition position) {
		float zoom = Float.isNaN(position.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		final CameraPosition changed = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
		camera = changed;
		redraw.run();
		handler.post(() -> {
			OnCameraChangeListener listener = cameraChangeListener;
			if (listener != null) {
				listener.onCameraChange(changed);
			}
		});
	}

	private void postMapLoaded(final OnMapLoadedCallback callback) {
		handler.post(() -> {
			// only the callback still set fires, and only once
			if (mapLoadedCallback == callback) {
				mapLoadedCallback = null;
				callback.onMapLoaded();
			}
		});
	}

	private float density() {
		MapSurface view = surface;
		return view == null ? 1.0f : view.getResources().getDisplayMetrics().density;
	}

	private void pruneMarkers() {
		markers.removeIf(marker -> !marker.isVisible());
	}

	private void pruneLines() {
		polylines.removeIf(line -> !line.isVisible());
	}
}
