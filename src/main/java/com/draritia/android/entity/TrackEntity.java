/*
 * Holds one track point, made of a map position, an altitude and an FCH value, all replaceable
 * after construction through setters.
 */
package com.draritia.android.entity;

import com.google.android.gms.maps.model.LatLng;

public class TrackEntity {
    private LatLng position;
    private Double altitude;
    private Integer FCH;

    public TrackEntity(LatLng position, Double altitude, Integer FCH) {
        this.altitude = altitude;
        this.position = position;
        this.FCH = FCH;
    }

    /**
     * Unboxes both coordinates into a new LatLng, so a null latitude or longitude throws
     * NullPointerException here; LatLng also clamps latitude to the range -90 to 90.
     */
    public TrackEntity(Double latitude, Double longitude, Double altitude, Integer FCH){
        this(new LatLng(latitude, longitude), altitude, FCH);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Integer getFCH() {
        return FCH;
    }

    public void setFCH(Integer FCH) {
        this.FCH = FCH;
    }
}
