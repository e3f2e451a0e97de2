// Stand-in for the Google Maps Android API: the view that draws the map and takes its gestures, written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Draws a flat colour per map type, a latitude/longitude grid, polylines and marker icons.
 * Taps, long presses and drags go to the GoogleMap.
 */
final class MapSurface extends View {

	/**
	 * Each map type gets one flat colour here, while the library draws map imagery for every type
	 * but none.
	 */
	private static final int[] BACKGROUNDS = {
		0xffbdbdbd, // none: grey
		0xfff2efe9, // normal: pale
		0xff1f3b24, // satellite: dark green
		0xffd9c8a2, // terrain: tan
		0xff3c4520, // hybrid: dark olive
	};
	private static final double[] GRID_STEPS = {
		90, 45, 30, 15, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001
	};

	private final GoogleMap map;
	private final GestureDetector gestures;
	private final Paint gridPaint = new Paint();

	MapSurface(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		// Only taps, long presses and one-finger drags reach the map. The library's map also zooms
		// on pinch and double tap, and it rotates and tilts with two-finger gestures.
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				MapSurface.this.map.onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				MapSurface.this.map.onLongPress(e.getX(), e.getY());
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				MapSurface.this.map.panBy(distanceX, distanceY);
				return true;
			}
		});
		// taps are reported on release, not after a double-tap wait
		gestures.setOnDoubleTapListener(null);
		gridPaint.setStrokeWidth(Math.max(1.0f, getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.onSurfaceSized(this, w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestures.onTouchEvent(event);
		return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int type = map.getMapType();
		canvas.drawColor(BACKGROUNDS[type]);
		Projection projection = map.getProjection();
		boolean dark = type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID;
		gridPaint.setColor(dark ? 0x40ffffff : 0x30000000);
		drawGrid(canvas, projection);
		for (Polyline line : map.visiblePolylines()) {
			line.draw(canvas, projection);
		}
		for (Marker marker : map.visibleMarkers()) {
			marker.draw(canvas, projection);
		}
	}

	/** Grid lines every step degrees, the smallest step that keeps them 64dp or more apart. */
	private void drawGrid(Canvas canvas, Projection projection) {
		double pixelsPerDegree = projection.worldSize / 360.0;
		double minGap = 64.0 * getResources().getDisplayMetrics().density;
		double step = GRID_STEPS[0];
		for (double candidate : GRID_STEPS) {
			if (candidate * pixelsPerDegree < minGap) {
				break;
			}
			step = candidate;
		}
		int width = projection.width;
		int height = projection.height;
		double left = projection.centreX - width / 2.0;
		double top = projection.centreY - height / 2.0;
		double west = left / projection.worldSize * 360.0 - 180.0;
		double east = (left + width) / projection.worldSize * 360.0 - 180.0;
		for (long k = (long) Math.ceil(west / step); k * step <= east; k++) {
			float x = (float) ((k * step + 180.0) / 360.0 * projection.worldSize - left);
			canvas.drawLine(x, 0, x, height, gridPaint);
		}
		double north = Projection.yToLat(Math.max(0.0, top / projection.worldSize));
		double south = Projection.yToLat(Math.min(1.0, (top + height) / projection.worldSize));
		for (long k = (long) Math.ceil(south / step); k * step <= north; k++) {
			float y = (float) (Projection.latToY(k * step) * projection.worldSize - top);
			canvas.drawLine(0, y, width, y, gridPaint);
		}
	}
}
