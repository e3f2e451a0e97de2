/*
 * Pairs a marker bitmap with its map BitmapDescriptor and anchor point; the descriptor is made
 * once in the constructor, so every marker using this icon shares it.
 */
package com.draritia.android.entity;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class IconData {
	private Bitmap bmp;
	private BitmapDescriptor bitmapDescriptor = null;
	private float anchorX;
	private float anchorY;

	public IconData(Bitmap bmp, float anchorX, float anchorY) {
		super();
		this.bmp = bmp;
		// BitmapDescriptorFactory needs the Maps SDK initialised before this runs, otherwise it
		// throws.
		this.bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public float getAnchorX() {
		return anchorX;
	}

	public float getAnchorY() {
		return anchorY;
	}

	public BitmapDescriptor getBitmapDescriptor() {
		return bitmapDescriptor;
	}

}
