/*
 * Represents one aircraft on the map, built from one of three server shapes: a positional JSON
 * array, a JSON object with short keys, or a JSON object with longer overlay keys. Each
 * constructor fills the flight fields its shape carries, builds location from latitude and
 * longitude, measures distanceFromMe against LocationHelper's current position, stamps lastSeen
 * with the wall clock and sets the flags to ALTER_NEW. The flags word then records which
 * properties changed, while the delta and previous-value fields hold state for interpolating
 * movement between updates. The format methods pick IATA or ICAO codes according to
 * AppConstants.FLIGHT_DESIGNATOR.
 */
package com.draritia.android.entity;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.GeoUtils;
import com.draritia.android.utils.LocationHelper;
import com.draritia.android.utils.NumericUtils;
import com.draritia.android.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightEntity {
	private Integer uniqueId;
	/**
	 * Each parsing constructor starts with an empty track list; the no-argument constructor leaves
	 * it null.
	 */
	private ArrayList<TrackEntity> tracks;
	private Marker marker;

	/**
	 * Read as an int from index 3 or key "fch"; the overlay constructor does not set it, so it
	 * stays null there.
	 */
	private Integer FCH;
	/**
	 * USR, FMS, FSQ and FVR are set only by the array constructor, and COICAO is not set by the
	 * short-key object constructor.
	 */
	private String USR;
	private String FSOURCE;
	private String FMS;
	private String FAR;
	private String FAT;
	private String FN;
	private String FST;
	private String COICAO;
	private String FSQ;
	private String FORG;
	private String FDST;
	private String fnumberIATA;
	private String FORGIATA;
	private String FDSTIATA;
	private Double FLA;
	private Double FLO;
	private Double FAL;
	private Double FGS;
	private Double FHD;
	private Double FVR;

	private String imageMap;
	private LatLng location;
	private boolean visible;

	/**
	 * Computed once at construction from the user's position at that moment; setLocation does not
	 * change it.
	 */
	private Double distanceFromMe;

	/**
	 * Wall-clock milliseconds from System.currentTimeMillis at parse time; setLastSeen lets a
	 * caller refresh it.
	 */
	private Long lastSeen;

	// interpolate fields
	private Double deltaLat;
	/**
	 * Every parsing constructor sets these to null; they get values only through their setters.
	 */
	private Double deltaLon;
	private LatLng prevLocation;
	private Integer prevFCH;
	
	/**
	 * Bit set of the ALTER_ constants; as an Integer it is null after the no-argument constructor
	 * until setFlags is called.
	 */
	private Integer flags;
	
	public static final int ALTER_NONE = 0;
	public static final int ALTER_IMAGE = 1;   // Set this flag if IMG is changed
	public static final int ALTER_FHD = 2;	// Set this flag if FHD is changed
	public static final int ALTER_FVR = 4; // Set this flag if FVR is changed
	public static final int ALTER_LOCATION = 8; // Set this flag if the location is changed
	public static final int ALTER_ALTSPEED = 16; // Set this flag if altitude or speed is changed
	public static final int ALTER_FHD_PRESISE = 32;
	/**
	 * Sits far above the lower bits, so it combines with any of them, e.g. ALTER_NEW |
	 * ALTER_LOCATION is 4104.
	 */
	public static final int ALTER_NEW = 4096; // Set this flag if the aircraft appeared first time ever
	
	public FlightEntity() {
		super();
	}

	public FlightEntity(JSONArray flightArray) throws Exception {
		super();
		uniqueId = flightArray.getInt(0);
		tracks = new ArrayList<TrackEntity>();
		USR = flightArray.getString(1);
		FSOURCE = flightArray.getString(2);
		FCH = flightArray.getInt(3);
		FMS = flightArray.getString(4);
		FAR = flightArray.getString(5);
		FAT = flightArray.getString(6);
		FN = flightArray.getString(7);
		// These four arrive as strings and go through StringUtils.stringToDouble, while latitude
		// and longitude are read with getDouble.
		FAL = StringUtils.stringToDouble(flightArray.getString(8));
		FGS = StringUtils.stringToDouble(flightArray.getString(9));
		FHD = StringUtils.stringToDouble(flightArray.getString(10));
		FVR = StringUtils.stringToDouble(flightArray.getString(11));
		FSQ = flightArray.getString(12);
		// getDouble throws if the element cannot be read as a number, so a bad position makes the
		// whole constructor fail.
		FLA = flightArray.getDouble(13);
		FLO = flightArray.getDouble(14);
		FORG = flightArray.getString(15);
		FDST = flightArray.getString(16);
		COICAO = flightArray.getString(17);
		FST = flightArray.getString(18);
		fnumberIATA = flightArray.getString(19);
		FORGIATA = flightArray.getString(20);
		FDSTIATA = flightArray.getString(21);
		location = new LatLng(FLA, FLO);
		// Uses whatever LocationHelper reports as the user's position right now; nothing here
		// recomputes it later.
		distanceFromMe = GeoUtils.distanceTo(location, LocationHelper.getMyLatLng());
		
		lastSeen = System.currentTimeMillis();
		
		deltaLat = null;
		deltaLon = null;
		prevLocation = null;
		prevFCH = null;
		flags = ALTER_NEW;
	}

	public FlightEntity(JSONObject flightObject) throws Exception {
		super();
		uniqueId = flightObject.getInt("fid");
		tracks = new ArrayList<TrackEntity>();
		FSOURCE = flightObject.getString("fsr");
		FCH = flightObject.getInt("fch");
		FAR = flightObject.getString("far");
		FAT = flightObject.getString("fat");
		FN = flightObject.getString("fn1");
		FAL = flightObject.getDouble("fal");
		FGS = flightObject.getDouble("fgs");
		FHD = flightObject.getDouble("fhd");
		FLA = flightObject.getDouble("lat");
		FLO = flightObject.getDouble("lng");
		FORG = flightObject.getString("org1");
		FDST = flightObject.getString("dst1");
		// Both object forms fix FST to "A", so isGroundFlight returns false for flights built from
		// them.
		FST = "A";
		fnumberIATA = flightObject.getString("fn2");
		FORGIATA = flightObject.getString("org2");
		FDSTIATA = flightObject.getString("dst2");
		location = new LatLng(FLA, FLO);
		distanceFromMe = GeoUtils.distanceTo(location, LocationHelper.getMyLatLng());
		
		lastSeen = System.currentTimeMillis();
		
		deltaLat = null;
		deltaLon = null;
		prevLocation = null;
		prevFCH = null;
		flags = ALTER_NEW;
	}

	/**
	 * Reads the longer overlay key names such as "uid", "src" and "fnicao"; unlike the short-key
	 * form it sets COICAO but not FCH.
	 */
	public FlightEntity(JSONObject flightObject, boolean overlay) throws Exception {
		super();
		uniqueId = flightObject.getInt("uid");
		tracks = new ArrayList<TrackEntity>();
		FSOURCE = flightObject.getString("src");
		FAR = flightObject.getString("far");
		FAT = flightObject.getString("fat");
		FN = flightObject.getString("fnicao");
		FAL = flightObject.getDouble("fal");
		FGS = flightObject.getDouble("fgs");
		FHD = flightObject.getDouble("fhd");
		FLA = flightObject.getDouble("lat");
		FLO = flightObject.getDouble("lng");
		FORG = flightObject.getString("forgicao");
		FDST = flightObject.getString("fdsticao");
		COICAO = flightObject.getString("coicao");
		FST = "A";
		fnumberIATA = flightObject.getString("fniata");
		FORGIATA = flightObject.getString("forgiata");
		FDSTIATA = flightObject.getString("fdstiata");
		location = new LatLng(FLA, FLO);
		distanceFromMe = GeoUtils.distanceTo(location, LocationHelper.getMyLatLng());
		lastSeen = System.currentTimeMillis();
		
		deltaLat = null;
		deltaLon = null;
		prevLocation = null;
		prevFCH = null;
		flags = ALTER_NEW;
	}

	public String getImageMap() {
		return imageMap;
	}

	// get UniqueID
	public Integer getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Integer uniqueId) {
		this.uniqueId = uniqueId;
	}

	//get last seen
	public Long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	// get FCH
	public Integer getFCH() {
		return FCH;
	}

	public void setFCH(Integer FCH) {
		this.FCH = FCH;
	}

	// get USR
	public String getUSR() {
		return USR;
	}

	public void setUSR(String USR) {
		this.USR = USR;
	}

	// get FSOURCE
	public String getFSOURCE() {
		return FSOURCE;
	}

	public void setFSOURCE(String FSOURCE) {
		this.FSOURCE = FSOURCE;
	}

	// get FMS
	public String getFMS() {
		return FMS;
	}

	public void setFMS(String FMS) {
		this.FMS = FMS;
	}

	// get FAR
	public String getFAR() {
		return FAR;
	}

	public void setFAR(String FAR) {
		this.FAR = FAR;
	}

	// get FAT
	public String getFAT() {
		return FAT;
	}

	public void setFAT(String FAT) {
		this.FAT = FAT;
	}

	// get FN
	public String getFN() {
		return FN;
	}

	public void setFN(String FN) {
		this.FN = FN;
	}

	// get FST
	public String getFST() {
		return FST;
	}

	public void setFST(String FST) {
		this.FST = FST;
	}

	// get COICAO
	public String getCOICAO() {
		return COICAO;
	}

	public void setCOICAO(String COICAO) {
		this.COICAO = COICAO;
	}

	// get FSQ
	public String getFSQ() {
		return FSQ;
	}

	public void setFSQ(String FSQ) {
		this.FSQ = FSQ;
	}

	// get FORG
	public String getFORG() {
		return FORG;
	}

	public void setFORG(String FORG) {
		this.FORG = FORG;
	}

	// get FDST
	public String getFDST() {
		return FDST;
	}

	public void setFDST(String FDST) {
		this.FDST = FDST;
	}

	// get fnumberIATA
	public String getFnumberIATA() {
		return fnumberIATA;
	}

	public void setFnumberIATA(String fnumberIATA) {
		this.fnumberIATA = fnumberIATA;
	}

	// get FORGIATA
	public String getFORGIATA() {
		return FORGIATA;
	}

	public void setFORGIATA(String FORGIATA) {
		this.FORGIATA = FORGIATA;
	}

	// get FDSTIATA
	public String getFDSTIATA() {
		return FDSTIATA;
	}

	public void setFDSTIATA(String FDSTIATA) {
		this.FDSTIATA = FDSTIATA;
	}

	// get FLA
	public Double getFLA() {
		return FLA;
	}

	public void setFLA(Double FLA) {
		this.FLA = FLA;
	}

	// get FLO
	public Double getFLO() {
		return FLO;
	}

	public void setFLO(Double FLO) {
		this.FLO = FLO;
	}

	// get FAL
	public Double getFAL() {
		return FAL;
	}

	public void setFAL(Double FAL) {
		this.FAL = FAL;
	}

	// get FGS
	public Double getFGS() {
		return FGS;
	}

	public void setFGS(Double FGS) {
		this.FGS = FGS;
	}

	// get FHD
	public Double getFHD() {
		return FHD;
	}

	public void setFHD(Double FHD) {
		this.FHD = FHD;
	}

	// get FVR
	public Double getFVR() {
		return FVR;
	}

	public void setFVR(Double FVR) {
		this.FVR = FVR;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public Double getDeltaLat() {
		return deltaLat;
	}

	public void setDeltaLat(Double deltaLat) {
		this.deltaLat = deltaLat;
	}

	public Double getDeltaLon() {
		return deltaLon;
	}

	public void setDeltaLon(Double deltaLon) {
		this.deltaLon = deltaLon;
	}

	public LatLng getPrevLocation() {
		return prevLocation;
	}

	public void setPrevLocation(LatLng prevLocation) {
		this.prevLocation = prevLocation;
	}

	public Integer getPrevFCH() {
		return prevFCH;
	}

	public void setPrevFCH(Integer prevFCH) {
		this.prevFCH = prevFCH;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public Integer getFlags() {
		return flags;
	}
	
	public void setFlags(Integer flags) {
		this.flags = flags;
	}
	
	public boolean checkFlag(int flag) {
		// True if any of the given bits is set: with flags 10 (ALTER_FHD | ALTER_LOCATION),
		// checkFlag(2) is true and checkFlag(4) is false.
		return ((flags & flag) != 0);
	}
	
	public void addFlag(int flag) {
		// Unboxes flags, so it and the other flag methods need a non-null value.
		flags |= flag;
	}
	
	public void clearFlag(int flag) {
		// Clears only the given bits: flags 10 with clearFlag(ALTER_FHD) leaves 8.
		flags &= ~flag;
	}

	/*
	 * Utility functions
	 * 
	 */

	public String formatFN() {
		// In IATA mode the IATA number wins when present; otherwise, or in any other mode, FN is
		// used, and an empty FN gives "".
		if (AppConstants.FLIGHT_DESIGNATOR.equals(AppConstants.DESIGNATOR_IATA) && !StringUtils.isEmpty(fnumberIATA)) {
			return fnumberIATA;
		}
		return StringUtils.isEmpty(FN) ? "" : FN;
	}

	public String formatORGDST() {
		String value = "";
		// Needs both codes of the chosen system, else returns ""; in IATA mode it does not fall
		// back to FORG and FDST. For example, FORGIATA "AAA" and FDSTIATA "BBB" give "AAA-BBB".
		if (AppConstants.FLIGHT_DESIGNATOR.equals(AppConstants.DESIGNATOR_IATA)) {
			if (!StringUtils.isEmpty(FORGIATA) && !StringUtils.isEmpty(FDSTIATA))
				value = String.format("%s-%s", FORGIATA, FDSTIATA);
		} else {
			if (!StringUtils.isEmpty(FORG) && !StringUtils.isEmpty(FDST))
				value = String.format("%s-%s", FORG, FDST);
		}
		return value;
	}

	public String formatAlt(boolean thousandSeparator) {
		return NumericUtils.formatAlt(FAL);
	}

	public String formatSpd(boolean thousandSeparator) {
		return NumericUtils.formatSpd(FGS, true);
	}

	public boolean isGroundFlight() {
		// Ground when FST is empty by StringUtils.isEmpty or is exactly "0Ground" or "0NA"; the
		// comparisons are case-sensitive.
		return (StringUtils.isEmpty(FST) || FST.equals("0Ground") || FST.equals("0NA"));
	}

	public boolean isFAA() {
		// True for any non-empty source other than the exact text "ADSB", so "adsb" also gives
		// true.
		return !StringUtils.isEmpty(FSOURCE) && !FSOURCE.equals("ADSB");
	}

	public Double getDistanceFromMe() {
		return distanceFromMe;
	}
	
	public Integer getDistanceFromMeKm(){
		// Converts the stored distance through NumericUtils.MILES_TO_KM and returns that helper's
		// Integer.
		return NumericUtils.MILES_TO_KM(distanceFromMe);
	}

	public ArrayList<TrackEntity> getTracks() {
		// Returns the live list, so callers that add tracks change this flight directly.
		return tracks;
	}

	public void setTracks(ArrayList<TrackEntity> tracks) {
		this.tracks = tracks;
	}

}
