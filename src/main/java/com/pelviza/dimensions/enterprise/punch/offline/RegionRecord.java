/*
 * Stores one record's server url, full session url, person and user names, offline flag and raw
 * JSON text. parseJson builds a fresh JSONObject from that text whenever it is called.
 */
package com.pelviza.dimensions.enterprise.punch.offline;

import org.json.JSONObject;

/**
 * Plain holder. Fields default to null and offlineUser to false. json is kept as text and is parsed
 * only on demand.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class RegionRecord {

    private String json;
    // serverUrl and fullSessionUrl are set separately, and nothing here derives or checks one
    // against the other.
    private String serverUrl;
    private String fullSessionUrl;
    private String personName;
    private String personNum;
    private String userName;
    private boolean offlineUser;

    // ------------------------------------------------------------------------

    public String getFullSessionUrl() {
        return fullSessionUrl;
    }

    // Nothing is cached and edits to the result are not written back. Text that is valid JSON but
    // not an object, such as "[1]", also gives an empty object.
    public JSONObject parseJson() {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonNum() {
        return personNum;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isOfflineUser() {
        return offlineUser;
    }

    // ------------------------------------------------------------------------

    public void setFullSessionUrl(final String value) {
        fullSessionUrl = value;
    }

    public void setJson(final String value) {
        json = value;
    }

    public void setOfflineUser(final boolean value) {
        offlineUser = value;
    }

    public void setPersonName(final String value) {
        personName = value;
    }

    public void setPersonNum(final String value) {
        personNum = value;
    }

    public void setServerUrl(final String value) {
        serverUrl = value;
    }

    public void setUserName(final String value) {
        userName = value;
    }
}
