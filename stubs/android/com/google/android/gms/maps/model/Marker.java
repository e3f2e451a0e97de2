// Stand-in for the Google Maps Android API: a marker placed on the map, written for this project.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

/**
 * Made by GoogleMap.addMarker. Every change runs the map's redraw hook. Equality is identity.
 */
public final class Marker {

	private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private final Runnable onChange;
	private volatile LatLng position;
	private volatile BitmapDescriptor icon;
	private volatile float anchorU;
	private volatile float anchorV;
	private volatile float rotation;
	private volatile boolean removed;

	/**
	 * Stand-in hook for GoogleMap: onChange is run after every change, including remove().
	 */
	public Marker(MarkerOptions options, Runnable onChange) {
		this.onChange = onChange;
		this.position = options.position;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
		this.rotation = options.rotation;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onChange.run();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.run();
	}

	public void setAnchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		onChange.run();
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		onChange.run();
	}

	public void remove() {
		removed = true;
		onChange.run();
	}

	public void hideInfoWindow() {
		// This stand-in never opens info windows, so there is never one to close.
	}

	/**
	 * Stand-in hook for the map renderer: false once removed.
	 */
	public boolean isVisible() {
		return !removed;
	}

	/**
	 * Stand-in hook for the map renderer: draws the icon at the projected position, with its
	 * anchor point on that position, turned clockwise by the rotation.
	 */
	public void draw(Canvas canvas, Projection projection) {
		LatLng at = position;
		if (removed || at == null) {
			return;
		}
		Bitmap bitmap = bitmap();
		Point p = projection.toScreenLocation(at);
		canvas.save();
		canvas.translate(p.x, p.y);
		canvas.rotate(rotation);
		canvas.drawBitmap(bitmap, -anchorU * bitmap.getWidth(), -anchorV * bitmap.getHeight(), PAINT);
		canvas.restore();
	}

	/**
	 * Stand-in hook for the map renderer: whether screen point (x, y) falls on the drawn icon.
	 */
	public boolean hitTest(Projection projection, float x, float y) {
		LatLng at = position;
		if (removed || at == null) {
			return false;
		}
		Bitmap bitmap = bitmap();
		Point p = projection.toScreenLocation(at);
		// turn the touch back into the icon's unrotated frame
		double angle = Math.toRadians(-rotation);
		double dx = x - p.x;
		double dy = y - p.y;
		double ux = dx * Math.cos(angle) - dy * Math.sin(angle);
		double uy = dx * Math.sin(angle) + dy * Math.cos(angle);
		double left = -anchorU * bitmap.getWidth();
		double top = -anchorV * bitmap.getHeight();
		return ux >= left && ux <= left + bitmap.getWidth() && uy >= top && uy <= top + bitmap.getHeight();
	}

	private Bitmap bitmap() {
		BitmapDescriptor descriptor = icon;
		if (descriptor == null || descriptor.bitmap == null) {
			descriptor = BitmapDescriptorFactory.defaultMarker();
		}
		return descriptor.bitmap;
	}
}
