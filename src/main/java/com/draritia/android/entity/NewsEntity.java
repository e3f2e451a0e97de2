/*
 * Holds one flight event record decoded from a positional JSON array, with flight number, airline,
 * takeoff and landing times, airports, runways, IATA codes and a map position. The JSONArray
 * constructor fills every field in one pass, while the no-argument constructor plus setters let
 * other code build or patch a record field by field. getLocation and isTakeOff derive a map point
 * and an event kind from the stored fields instead of storing them.
 */
package com.draritia.android.entity;

import com.draritia.android.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsEntity {
    private Integer eventid;
    private String fnumber;
    private String timestamp_landing;
    private String timestamp_takeoff;
    private String airline;
    private Double latitude;
    private Double longitude;
    private String airport_landing;
    private String airport_takeoff;
    private String runway_landing;
    private String runway_takeoff;
    private String origin_decoded;
    private String destination_decoded;
    private String source;
    private String airport_takeoff_iata;
    private String airport_landing_iata;

    public NewsEntity(){

    }

    /**
     * Reads values strictly by position, so the array layout must match these indexes exactly; a
     * missing index or a value that cannot be read as the requested type makes the org.json getter
     * throw JSONException, which propagates, so no half-filled object is returned.
     */
    public NewsEntity(JSONArray newsObject) throws JSONException {
        eventid = newsObject.getInt(0);
        fnumber = newsObject.getString(1);
        timestamp_landing = newsObject.getString(2);
        timestamp_takeoff = newsObject.getString(3);
        airline = newsObject.getString(4);
        // getDouble yields a number, so after this constructor latitude and longitude are never
        // null; only the no-argument constructor or the setters can leave them null.
        latitude = newsObject.getDouble(5);
        longitude = newsObject.getDouble(6);
        airport_landing = newsObject.getString(7);
        airport_takeoff = newsObject.getString(8);
        runway_landing = newsObject.getString(9);
        runway_takeoff = newsObject.getString(10);
        origin_decoded = newsObject.getString(11);
        destination_decoded = newsObject.getString(12);
        source = newsObject.getString(13);
        // The takeoff IATA code is read from position 15 and the landing one from position 16, so
        // the array needs at least 17 entries.
        airport_takeoff_iata = newsObject.getString(15);
        airport_landing_iata = newsObject.getString(16);
    }

    /**
     * Falls back to the point 0,0 when either coordinate is null, so callers always get a non-null
     * LatLng; a record built with the default constructor and no setters therefore maps to
     * latitude 0, longitude 0.
     */
    public LatLng getLocation(){
        if (latitude != null && longitude != null) return new LatLng(latitude, longitude);
        else return new LatLng(0, 0);
    }

    /**
     * An event counts as a takeoff when its landing timestamp is empty by StringUtils.isEmpty; any
     * record with a non-empty landing timestamp is treated as a landing, whatever the takeoff
     * timestamp holds.
     */
    public boolean isTakeOff(){
        return StringUtils.isEmpty(timestamp_landing);
    }

    public Integer getEventid() {
        return eventid;
    }

    public void setEventid(Integer eventid) {
        this.eventid = eventid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getTimestamp_landing() {
        return timestamp_landing;
    }

    public void setTimestamp_landing(String timestamp_landing) {
        this.timestamp_landing = timestamp_landing;
    }

    public String getTimestamp_takeoff() {
        return timestamp_takeoff;
    }

    public void setTimestamp_takeoff(String timestamp_takeoff) {
        this.timestamp_takeoff = timestamp_takeoff;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getAirport_landing() {
        return airport_landing;
    }

    public void setAirport_landing(String airport_landing) {
        this.airport_landing = airport_landing;
    }

    public String getAirport_takeoff() {
        return airport_takeoff;
    }

    public void setAirport_takeoff(String airport_takeoff) {
        this.airport_takeoff = airport_takeoff;
    }

    public String getRunway_landing() {
        return runway_landing;
    }

    public void setRunway_landing(String runway_landing) {
        this.runway_landing = runway_landing;
    }

    public String getRunway_takeoff() {
        return runway_takeoff;
    }

    public void setRunway_takeoff(String runway_takeoff) {
        this.runway_takeoff = runway_takeoff;
    }

    public String getOrigin_decoded() {
        return origin_decoded;
    }

    public void setOrigin_decoded(String origin_decoded) {
        this.origin_decoded = origin_decoded;
    }

    public String getDestination_decoded() {
        return destination_decoded;
    }

    public void setDestination_decoded(String destination_decoded) {
        this.destination_decoded = destination_decoded;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAirport_landing_iata() {
        return airport_landing_iata;
    }

    public void setAirport_landing_iata(String airport_landing_iata) {
        this.airport_landing_iata = airport_landing_iata;
    }

    public String getAirport_takeoff_iata() {
        return airport_takeoff_iata;
    }

    public void setAirport_takeoff_iata(String airport_takeoff_iata) {
        this.airport_takeoff_iata = airport_takeoff_iata;
    }
}
