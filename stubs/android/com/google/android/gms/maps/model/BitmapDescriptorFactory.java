// Stand-in for the Google Maps Android API: makes marker images, written for this project.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {

	private static BitmapDescriptor defaultMarker;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}

	/**
	 * Used for markers that were given no icon: a red dot with a dark rim.
	 */
	static synchronized BitmapDescriptor defaultMarker() {
		if (defaultMarker == null) {
			Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.rgb(120, 0, 0));
			canvas.drawCircle(12, 12, 11, paint);
			paint.setColor(Color.rgb(234, 67, 53));
			canvas.drawCircle(12, 12, 9, paint);
			defaultMarker = new BitmapDescriptor(bitmap);
		}
		return defaultMarker;
	}
}
