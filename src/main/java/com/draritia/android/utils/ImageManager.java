/*
 * Draws map marker bitmaps on a canvas at the screen density and caches those that depend only on
 * size class, selection and FAA flag, so markers share descriptors. initialize must run first: it
 * reads the density, empties the cache because cached sizes depend on it, and draws the
 * placeholder pictures and the airport square, which stay null until then. Icons turned to a
 * heading or carrying a label are drawn anew on each call.
 */
package com.draritia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.draritia.android.entity.IconData;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;

/**
 * Draws the map icons: aircraft (rotated, with an optional label), tiny dots for crowded views,
 * airports, and the placeholder pictures of the details slide. Colours: yellow aircraft, orange for
 * FAA data, red when selected.
 */
public class ImageManager {

	private static final int COLOR_AIRCRAFT = Color.rgb(250, 200, 30);
	private static final int COLOR_FAA = Color.rgb(245, 130, 30);
	private static final int COLOR_SELECTED = Color.rgb(220, 30, 30);

	/**
	 * Display pixels per dp; 1 until initialize reads it.
	 */
	private static float density = 1f;
	/**
	 * Keyed by kind, size and flags, e.g. "plane36falsetrue" or "tinytruefalse"; entries live
	 * until the next initialize.
	 */
	private static HashMap<String, BitmapDescriptor> cache = new HashMap<String, BitmapDescriptor>();
	private static Bitmap noImage;
	private static Bitmap loading;
	private static Bitmap noAircraft;
	private static BitmapDescriptor tinyAirport;

	public static void initialize(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		cache.clear();
		noImage = textBox("No image", Color.LTGRAY);
		loading = textBox("Loading...", Color.LTGRAY);
		noAircraft = textBox("No photo", Color.GRAY);
		Bitmap airport = Bitmap.createBitmap(px(10), px(10), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(30, 90, 200));
		new Canvas(airport).drawRect(0, 0, airport.getWidth(), airport.getHeight(), paint);
		tinyAirport = BitmapDescriptorFactory.fromBitmap(airport);
	}

	/**
	 * Anchor at the bitmap's centre, the same point drawAircraft rotates about.
	 */
	public static float getAnchorX() {
		return 0.5f;
	}

	public static float getAnchorY() {
		return 0.5f;
	}

	public static BitmapDescriptor getTinyAirport() {
		return tinyAirport;
	}

	public static BitmapDescriptor getTinyImage(boolean selected, boolean faa) {
		String key = "tiny" + selected + faa;
		// At most four entries, one per selected and faa pair.
		if (!cache.containsKey(key)) {
			Bitmap bmp = Bitmap.createBitmap(px(8), px(8), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color(selected, faa));
			// The radius is half the side, so the dot fills the square.
			new Canvas(bmp).drawCircle(bmp.getWidth() / 2f, bmp.getHeight() / 2f, bmp.getWidth() / 2f, paint);
			cache.put(key, BitmapDescriptorFactory.fromBitmap(bmp));
		}
		return cache.get(key);
	}

	/**
	 * An upright icon of the aircraft's size class; the marker turns it to the heading.
	 */
	public static BitmapDescriptor getCachedImage(String aircraftType, boolean selected, boolean faa) {
		int size = iconSize(aircraftType);
		// The size, not the type, is in the key, so all types of one size class share an icon.
		String key = "plane" + size + selected + faa;
		if (!cache.containsKey(key)) {
			cache.put(key, BitmapDescriptorFactory.fromBitmap(drawAircraft(size, 0, color(selected, faa))));
		}
		return cache.get(key);
	}

	/**
	 * The icon already turned to the heading, for markers that stay upright under a label.
	 */
	public static IconData getImage(String aircraftType, Double heading, boolean selected, boolean faa) {
		// A null heading draws the nose straight up.
		Bitmap bmp = drawAircraft(iconSize(aircraftType), heading == null ? 0 : heading.floatValue(), color(selected, faa));
		return new IconData(bmp, 0.5f, 0.5f);
	}

	/**
	 * The icon with the label lines drawn under it; null or empty lines are left out. The anchor
	 * stays on the icon's centre.
	 */
	public static IconData getImageWithTitle(Bitmap icon, String[] title) {
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setTextSize(11 * density);
		text.setColor(Color.WHITE);
		Paint back = new Paint();
		back.setColor(Color.argb(170, 0, 0, 0));
		int lines = 0;
		float width = icon.getWidth();
		for (String line : title) {
			if (!StringUtils.isEmpty(line) && !StringUtils.isEmpty(line.trim())) {
				lines++;
				// Width grows to the widest line plus 2 dp of margin on each side, never below the
				// icon's width.
				width = Math.max(width, text.measureText(line) + 4 * density);
			}
		}
		float lineHeight = 13 * density;
		// Example at density 2 with a 56 px icon and two lines: the line height is 26 px, so the
		// bitmap is 56 + 52 = 108 px high.
		Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(width), icon.getHeight() + (int) Math.ceil(lines * lineHeight), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(icon, (bmp.getWidth() - icon.getWidth()) / 2f, 0, null);
		float y = icon.getHeight();
		if (lines > 0) {
			canvas.drawRect(0, y, bmp.getWidth(), bmp.getHeight(), back);
		}
		for (String line : title) {
			if (!StringUtils.isEmpty(line) && !StringUtils.isEmpty(line.trim())) {
				y += lineHeight;
				// Each baseline sits 3 dp above the bottom of its 13 dp row, 2 dp in from the
				// left.
				canvas.drawText(line, 2 * density, y - 3 * density, text);
			}
		}
		// The anchor's y is the icon's centre as a fraction of the whole height: 28 / 108, about
		// 0.26, in the example above, so the label hangs below the marker point.
		return new IconData(bmp, 0.5f, icon.getHeight() / 2f / bmp.getHeight());
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
		// Each side is held to at least one pixel, since a scaled bitmap can't have a zero side.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
	}

	public static Bitmap getNoImageBitmap() {
		return noImage;
	}

	public static Bitmap getLoadingBitmap() {
		return loading;
	}

	public static Bitmap getNoAircraftImage() {
		return noAircraft;
	}

	private static int color(boolean selected, boolean faa) {
		return selected ? COLOR_SELECTED : faa ? COLOR_FAA : COLOR_AIRCRAFT;
	}

	/**
	 * Icon side in dp: wide bodies are drawn larger, when detailed icons are on.
	 */
	private static int iconSize(String aircraftType) {
		if (!AppConstants.ALLOW_DETAILED_ICONS || StringUtils.isEmpty(aircraftType)) {
			return 28;
		}
		// Uppercased so the prefixes match in any case: "b744" becomes "B744" and takes 36, "C172"
		// takes 22, and "A320" matches neither and takes 28.
		String type = aircraftType.toUpperCase();
		// matches needs the whole string, so ".*" lets any suffix follow the prefix.
		if (type.matches("(B74|B77|B78|A33|A34|A35|A38|B76|MD11).*")) {
			return 36;
		}
		if (type.matches("(C1|C2|PA|DA|SR2|BE|AT[47]|DH8).*")) {
			return 22;
		}
		return 28;
	}

	private static Bitmap drawAircraft(int sizeDp, float heading, int color) {
		int side = px(sizeDp);
		Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Rotation is clockwise about the centre, turning the upward nose to the heading.
		canvas.rotate(heading, side / 2f, side / 2f);
		// The outline is laid out on a 20 by 20 grid scaled to the bitmap, with the nose at (10,1)
		// pointing up.
		float u = side / 20f;
		Path plane = new Path();
		plane.moveTo(10 * u, 1 * u);
		plane.lineTo(11.5f * u, 7 * u);
		plane.lineTo(19 * u, 11 * u);
		plane.lineTo(11.5f * u, 11 * u);
		plane.lineTo(11 * u, 16 * u);
		plane.lineTo(14 * u, 19 * u);
		plane.lineTo(6 * u, 19 * u);
		plane.lineTo(9 * u, 16 * u);
		plane.lineTo(8.5f * u, 11 * u);
		plane.lineTo(1 * u, 11 * u);
		plane.lineTo(8.5f * u, 7 * u);
		plane.close();
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(color);
		canvas.drawPath(plane, fill);
		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setColor(Color.DKGRAY);
		canvas.drawPath(plane, outline);
		return bmp;
	}

	private static Bitmap textBox(String text, int color) {
		Bitmap bmp = Bitmap.createBitmap(px(120), px(90), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, bmp.getWidth() / 2f, bmp.getHeight() / 2f, paint);
		return bmp;
	}

	private static int px(int dp) {
		// Rounds to the nearest pixel and never gives 0: px(28) at density 2.625 is 73.5 + 0.5, so
		// 74.
		return Math.max(1, (int) (dp * density + 0.5f));
	}
}
