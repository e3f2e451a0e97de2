package com.draritia.android.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.draritia.android.utils.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an airline logo into a search row; a logo that can't be fetched leaves the row as is.
 */
public class DownloadImageLogoTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView image;

	public DownloadImageLogoTask(ImageView image) {
		this.image = image;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try (InputStream in = new URL(urls[0]).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Logger.debug("LOGO", "Logo download failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			image.setImageBitmap(result);
		}
	}
}
