/*
 * Describes a saved map view by id, name, centre point and zoom, with a flag telling whether it
 * may be deleted.
 */
package com.draritia.android.entity;

import com.google.android.gms.maps.model.LatLng;

public class FavouriteEntity {
	Integer id;
	String name;
	LatLng point;
	boolean canDelete;
	Float zoom;

	public FavouriteEntity() {

	}

	public FavouriteEntity(Integer id, String name, Double lat, Double lon, Float zoom) {
		// Favourites created this way are deletable.
		this(id, name, lat, lon, zoom, true);
	}

	public FavouriteEntity(Integer id, String name, Double lat, Double lon, Float zoom, boolean canDelete) {
		super();
		this.id = id;
		this.name = name;
		// lat and lon are unboxed, so null values throw NullPointerException; LatLng clamps
		// latitude to -90..90 and wraps longitude into -180..180.
		this.point = new LatLng(lat, lon);
		this.canDelete = canDelete;
		this.zoom = zoom;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LatLng getPoint() {
		return point;
	}

	public void setPoint(LatLng point) {
		this.point = point;
	}

	public void setPoint(Double lat, Double lon) {
		this.point = new LatLng(lat, lon);
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Float getZoom() {
		return zoom;
	}

	public void setZoom(Float zoom) {
		this.zoom = zoom;
	}

}
