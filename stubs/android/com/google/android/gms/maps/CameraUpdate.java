// Stand-in for the Google Maps Android API: a camera move for GoogleMap to apply, written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	/** zoom NaN keeps the current zoom. */
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = null;
		this.padding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.target = null;
		this.zoom = Float.NaN;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera this update leads to from current, for a map view of the given size. Bounds
	 * are centred and given the largest zoom at which they fit inside the view less the padding
	 * on each side; while the view has no room for that, only the centre moves.
	 */
	CameraPosition resolve(CameraPosition current, int width, int height, float density) {
		if (bounds == null) {
			// Tilt and bearing become 0 here; the real newLatLng update keeps them.
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, 0, 0);
		}
		LatLng centre = bounds.getCenter();
		double availableWidth = width - 2.0 * padding;
		double availableHeight = height - 2.0 * padding;
		// The real map throws IllegalStateException for a bounds update before layout; here the
		// zoom is kept instead.
		if (availableWidth <= 0 || availableHeight <= 0) {
			return new CameraPosition(centre, current.zoom, 0, 0);
		}
		double span = bounds.northeast.longitude - bounds.southwest.longitude;
		if (span < 0) {
			span += 360.0;
		}
		double centreY = Projection.latToY(centre.latitude);
		double halfHeight = Math.max(Math.abs(Projection.latToY(bounds.northeast.latitude) - centreY),
				Math.abs(Projection.latToY(bounds.southwest.latitude) - centreY));
		double tile = 256.0 * density;
		double fit = Double.POSITIVE_INFINITY;
		if (span > 0) {
			fit = log2(availableWidth / (tile * span / 360.0));
		}
		if (halfHeight > 0) {
			fit = Math.min(fit, log2(availableHeight / (tile * 2.0 * halfHeight)));
		}
		float fitZoom = (float) fit;
		if (fitZoom > fit) {
			fitZoom = Math.nextDown(fitZoom);
		}
		return new CameraPosition(centre, fitZoom, 0, 0);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
