package com.pelviza.dimensions.enterprise.punch.offline;

import org.json.JSONObject;

/**
 * Plain holder. Fields default to null and active to false. json is kept as text and is parsed
 * only on demand.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class RegionRecord {

    private String json;
    private String alias;
    private String label;
    private String region;
    private String zone;
    private String locale;
    private boolean active;

    // ------------------------------------------------------------------------

    public String getLabel() {
        return label;
    }

    // Parses anew on each call. Any exception yields an empty object instead of propagating, so
    // null or malformed json reads as no data.
    public JSONObject parseJson() {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getRegion() {
        return region;
    }

    public String getZone() {
        return zone;
    }

    public String getAlias() {
        return alias;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isActive() {
        return active;
    }

    // ------------------------------------------------------------------------

    public void setLabel(final String value) {
        label = value;
    }

    public void setJson(final String value) {
        json = value;
    }

    public void setActive(final boolean value) {
        active = value;
    }

    public void setRegion(final String value) {
        region = value;
    }

    public void setZone(final String value) {
        zone = value;
    }

    public void setAlias(final String value) {
        alias = value;
    }

    public void setLocale(final String value) {
        locale = value;
    }
}
