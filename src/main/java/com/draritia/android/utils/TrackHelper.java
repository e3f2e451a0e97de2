/*
 * Parses trail replies into points and draws a track one segment at a time: each appendPoint joins
 * the previous point to the new one in a colour picked from the new point's altitude, and
 * removeTracks clears every line and the remembered point.
 */
package com.draritia.android.utils;

import android.graphics.Color;

import com.draritia.android.entity.TrackEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the selected flight's track, one line per segment, coloured by altitude.
 */
public class TrackHelper {

	private static final double TOP_ALTITUDE = 40000.0;

	private ArrayList<Polyline> lines = new ArrayList<Polyline>();
	private LatLng lastPoint;

	/**
	 * Reads the trail reply {"trail":[[lat,lng,altitude,fch],...]}, oldest point first; points
	 * that can't be read are left out.
	 */
	public static ArrayList<TrackEntity> getListFromJson(JSONObject trackObject) {
		ArrayList<TrackEntity> list = new ArrayList<TrackEntity>();
		JSONArray trail = trackObject.optJSONArray("trail");
		for (int i = 0; trail != null && i < trail.length(); i++) {
			JSONArray point = trail.optJSONArray(i);
			if (point != null && point.length() >= 4) {
				// optDouble gives NaN and optInt 0 for a missing or non-numeric entry, so such
				// values still make a point.
				list.add(new TrackEntity(point.optDouble(0), point.optDouble(1), point.optDouble(2), point.optInt(3)));
			}
		}
		return list;
	}

	public void appendPoint(GoogleMap map, LatLng point, Double altitude) {
		// The first point only sets lastPoint, so a single point draws nothing.
		if (lastPoint != null) {
			lines.add(map.addPolyline(new PolylineOptions().add(lastPoint, point)
					.color(altitudeColor(altitude)).width(4 * (float) Math.max(1.0, AppConstants.DENSITY))));
		}
		lastPoint = point;
	}

	public void removeTracks() {
		for (Polyline line : lines) {
			line.remove();
		}
		lines.clear();
		lastPoint = null;
	}

	public boolean isEmpty() {
		// True until the first point; one point already makes it non-empty.
		return lastPoint == null;
	}

	/**
	 * Red on the ground through yellow and green to blue at cruise level.
	 */
	private static int altitudeColor(Double altitude) {
		// The level is altitude over 40000, held to 0 to 1, with null counted as the ground; the
		// hue runs from 0 to 240, so 30000 ft gives 0.75 and hue 180, cyan.
		double level = altitude == null ? 0 : Math.max(0, Math.min(1, altitude / TOP_ALTITUDE));
		return Color.HSVToColor(new float[] { (float) (level * 240), 1f, 0.9f });
	}
}
