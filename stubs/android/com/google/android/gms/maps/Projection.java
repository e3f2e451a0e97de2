// Stand-in for the Google Maps Android API: screen/map conversion, written for this project.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator over the map view as it was when the projection was taken: the world is
 * 256 * density * 2^zoom pixels square and the camera target sits at the view centre.
 */
public final class Projection {

	static final double MAX_LATITUDE = 85.05112877980659;

	final double worldSize;
	final double centreX;
	final double centreY;
	final int width;
	final int height;

	/**
	 * Camera tilt and bearing are not used, so north is always up and the view is never tilted;
	 * the library's projection follows both.
	 */
	Projection(CameraPosition camera, int width, int height, float density) {
		this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		this.centreX = lngToX(camera.target.longitude) * worldSize;
		this.centreY = latToY(camera.target.latitude) * worldSize;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(screenX(location.longitude)), (int) Math.round(screenY(location.latitude)));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreen(0, height);
		LatLng farRight = fromScreen(width, 0);
		double west = nearLeft.longitude;
		double east = farRight.longitude;
		if (width >= worldSize) {
			// the view shows every longitude
			west = -180.0;
			east = Math.nextDown(180.0);
		}
		LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west), new LatLng(farRight.latitude, east));
		return new VisibleRegion(bounds);
	}

	/** Screen x of a longitude, taking the copy of the world nearest the centre. */
	double screenX(double longitude) {
		double dx = lngToX(longitude) * worldSize - centreX;
		dx -= worldSize * Math.floor(dx / worldSize + 0.5);
		return width / 2.0 + dx;
	}

	double screenY(double latitude) {
		return height / 2.0 + latToY(latitude) * worldSize - centreY;
	}

	LatLng fromScreen(double x, double y) {
		double worldX = centreX + x - width / 2.0;
		double worldY = Math.max(0.0, Math.min(worldSize, centreY + y - height / 2.0));
		return new LatLng(yToLat(worldY / worldSize), worldX / worldSize * 360.0 - 180.0);
	}

	/** Longitude to a 0..1 world fraction, west to east. */
	static double lngToX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to a 0..1 world fraction, north to south. */
	static double latToY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
	}
}
