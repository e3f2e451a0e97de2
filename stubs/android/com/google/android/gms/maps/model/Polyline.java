// Stand-in for the Google Maps Android API: a line drawn on the map, written for this project.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Made by GoogleMap.addPolyline. remove() runs the map's redraw hook.
 */
public final class Polyline {

	private final Runnable onChange;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private volatile boolean removed;

	/**
	 * Stand-in hook for GoogleMap: onChange is run when the line is removed.
	 */
	public Polyline(PolylineOptions options, Runnable onChange) {
		this.onChange = onChange;
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.color;
		this.width = options.width;
	}

	public void remove() {
		removed = true;
		onChange.run();
	}

	/**
	 * Stand-in hook for the map renderer: false once removed.
	 */
	public boolean isVisible() {
		return !removed;
	}

	/**
	 * Stand-in hook for the map renderer: draws the line through the projected points in its
	 * colour and width (pixels).
	 */
	public void draw(Canvas canvas, Projection projection) {
		if (removed || points.size() < 2) {
			return;
		}
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = projection.toScreenLocation(points.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		canvas.drawPath(path, paint);
	}
}
