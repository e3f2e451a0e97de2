// Stand-in for the Google Maps Android API: a latitude/longitude rectangle, written for this project.
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps API class, this one keeps Object's equals and hashCode, so two bounds with equal
 * corners are equal only when they are the same object.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		// an east edge that wrapped past 180 lies "after" the west edge
		double lng = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
		return new LatLng(lat, lng);
	}

	private static boolean containsLongitude(double west, double east, double lng) {
		return west <= east ? lng >= west && lng <= east : lng >= west || lng <= east;
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		/**
		 * Grows the bounds to hold the point, extending east or west, whichever adds less
		 * longitude span.
		 */
		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(west, east, lng)) {
				double growWest = ((west - lng) % 360.0 + 360.0) % 360.0;
				double growEast = ((lng - east) % 360.0 + 360.0) % 360.0;
				if (growWest < growEast) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
