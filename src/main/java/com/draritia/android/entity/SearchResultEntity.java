/*
 * Represents one search hit that may be an airport, airline, aircraft, country or flight, built by
 * one static factory per kind from a positional JSON array. Each factory sets one kind flag,
 * copies the array values it needs into the matching fields and fills name as the display text; on
 * any parse error it logs and returns null, so callers must skip null results. getEntityType turns
 * the flags back into a numeric code, and the other getters and setters expose the fields
 * directly.
 */
package com.draritia.android.entity;

import com.draritia.android.utils.Logger;

import org.json.JSONArray;

public class SearchResultEntity {

    private static final String TYPE_FLIGHT   = "flight";
    private static final String TYPE_AIRPORT   = "airport";
    private static final int RES_TYPE = 0;
    private static final int RES_KEY  = 1;
    private static final int RES_DESC = 2;
    private static final int RES_LAT  = 3;
    private static final int RES_LON  = 4;
    private static final int RES_SOURCE  = 5;
    /**
     * Kind flags; each factory sets exactly one, but the setters can set several at once, in which
     * case getEntityType reports only the first in its check order.
     */
    boolean isAirport;
    boolean isAirline;
    boolean isCountry;
    boolean isFlight;
    boolean isAircraft;
    
    private String fn;
    private String fni;
    private String org;
    private String orgi;
    private String dst;
    private String dsti;
    private String far;
    private String fat;
    private String coicao;
    private String coiata;
    private String type;
    private String key;
    private String description;
    private Double latitude;
    private Double longitude;
    private String source;
    private String airline;
    private String country;

	private String name;
    private String url;
    private int    id;
	private int flt_by;
	
	public int getFlt_by() {
		return flt_by;
	}

	public void setFlt_by(int flt_by) {
		this.flt_by = flt_by;
	}

	public void setName(String name) {
		this.name = name;
	}
    
    public String getName() {
		return name;
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAirline() {
        return isAirline;
    }

    public void setAirline(boolean isAirline) {
        this.isAirline = isAirline;
    }

    public boolean isCountry() {
        return isCountry;
    }

    public void setCountry(boolean isCountry) {
        this.isCountry = isCountry;
    }

    public boolean isAircraft() {
        return isAircraft;
    }
    
    // 0 - airport; 1 - airline; 2 - aircraft; 3 - country; 4 - flight 
    public int getEntityType() {
        // Checks run in a fixed priority, so the first true flag wins: an entity with both
        // isAirport and isFlight set returns 0. With no flag set, as after the default constructor
        // alone, it returns -1.
        if(isAirport)
            return 0;
        if(isAirline)
            return 1;
        if(isAircraft)
            return 2;
        if(isCountry)
            return 3;
        if(isFlight)
        	return 4;
        
        return -1;
    }

    public void setAircraft(boolean isAircraft) {
        this.isAircraft = isAircraft;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getFni() {
		return fni;
	}

	public void setFni(String fni) {
		this.fni = fni;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getOrgi() {
		return orgi;
	}

	public void setOrgi(String orgi) {
		this.orgi = orgi;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public String getDsti() {
		return dsti;
	}

	public void setDsti(String dsti) {
		this.dsti = dsti;
	}

    public String getCoicao() {
        return coicao;
    }

    public void setCoicao(String coicao) {
        this.coicao = coicao;
    }

    public String getCoiata() {
        return coiata;
    }

    public void setCoiata(String coiata) {
        this.coiata = coiata;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getFat() {
		return fat;
	}

	public void setFat(String fat) {
		this.fat = fat;
	}

	public String getFar() {
		return far;
	}

	public void setFar(String far) {
		this.far = far;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAirport(boolean isAirport) {
        this.isAirport = isAirport;
    }

    public void setFlight(boolean isFlight) {
        this.isFlight = isFlight;
    }

    /**
     * Reads positions 0 to 4 into coicao, coiata, airline, flt_by and url, and reuses the airline
     * text as name. Any exception, such as a short array or a non-integer at position 3, is logged
     * and turns the result into null.
     */
    public static SearchResultEntity initAirlineJSON(JSONArray object) {
        SearchResultEntity result = new SearchResultEntity();
        result.isAirline = true;
        try {
            result.coicao = object.getString(0);
            result.coiata = object.getString(1);
            result.airline = object.getString(2);
            result.flt_by = object.getInt(3);
            result.url = object.getString(4);
            result.name = result.airline;
        } catch (Exception ex) {
            Logger.debug("SEARCH", "Error parsing search entity: " + ex.getMessage());
            result = null;
        }


        return result;
    }
    
    /**
     * Same shape as initAirlineJSON, but positions 2 to 4 give the name and coordinates; getDouble
     * requires numeric values there, so a textual or missing coordinate makes the whole entity
     * null.
     */
    public static SearchResultEntity initAirportJSON(JSONArray object) { 
        SearchResultEntity result = new SearchResultEntity();
        result.isAirport = true;
        try {
			result.coicao = object.getString(0);
			result.coiata = object.getString(1);
			result.name = object.getString(2);
			result.latitude = object.getDouble(3);
			result.longitude = object.getDouble(4);
		} catch (Exception ex) {
			Logger.debug("SEARCH", "Error parsing search entity: " + ex.getMessage());
			result = null;
		}
        
        
        return result;
    }

    /**
     * Position 0 must be an integer id; position 2 goes to far and doubles as the display name,
     * while position 1 goes to fat.
     */
    public static SearchResultEntity initAircraftJSON(JSONArray object) {
        SearchResultEntity result = new SearchResultEntity();
        result.isAircraft = true;
        try {
            result.id = object.getInt(0);
            result.fat = object.getString(1);
            result.far = object.getString(2);
            result.name = result.far;
		} catch (Exception ex) {
			Logger.debug("SEARCH", "Error parsing search entity: " + ex.getMessage());
			result = null;
		}


        return result;
    }

    /**
     * Needs only position 0, which serves as both the display name and the country field, so the
     * two always match after this factory.
     */
    public static SearchResultEntity initCountryJSON(JSONArray object) {
        SearchResultEntity result = new SearchResultEntity();
        result.isCountry = true;
        try {
            result.name = object.getString(0);
            result.country = result.name;
        } catch (Exception ex) {
            Logger.debug("SEARCH", "Error parsing search entity: " + ex.getMessage());
            result = null;
        }


        return result;
    }
    
    /**
     * Reads id, fn, fni, then the origin and destination pairs from positions 0 to 6; an exception
     * anywhere, even after name was built, discards the partial result and returns null.
     */
    public static SearchResultEntity initFlightsJSON(JSONArray object) {
        
        SearchResultEntity result = new SearchResultEntity();
        result.isFlight = true;
		try {
			result.id = object.getInt(0);
			result.fn = object.getString(1);
			result.name = result.fn;
			
			result.fni= object.getString(2);
			// Appends fni after a slash only when it is neither empty nor the literal text null;
			// for example fn AB12 with fni CD12 gives the name AB12/CD12, while an fni of null
			// leaves AB12.
			if(!result.fni.isEmpty() && !result.fni.equals("null")) {
				result.name += "/" + result.fni;
			}
			
			result.org = object.getString(3);
			result.orgi = object.getString(4);
			result.dst = object.getString(5);
			result.dsti = object.getString(6);
		} catch (Exception ex) {
			Logger.debug("SEARCH", "Error parsing search entity: " + ex.getMessage());
			result = null;
		}

        return result;
    }

    public boolean isFlight() {
        return isFlight;
    }

    public boolean isAirport() {
        return isAirport;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
