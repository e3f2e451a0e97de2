/*
 * Runs the parent's image download for one ImageView and sets the bitmap only when one arrived,
 * without calling the parent's own post-execute handling.
 */
package com.draritia.android.web;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Fetches an airline logo into a search row; a logo that can't be fetched leaves the row as is.
 */
public class DownloadImageLogoTask extends DownloadImageTask {
	private ImageView image;

	public DownloadImageLogoTask(ImageView image) {
		super(image, null, null, false);
		this.image = image;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			image.setImageBitmap(result);
		}
	}
}
