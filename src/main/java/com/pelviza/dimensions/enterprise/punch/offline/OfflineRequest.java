/*
 * Plain holder for a stored offline request. It keeps the person's identity fields, a last login
 * time and the request body as JSON text. parseJson turns that text into a JSONObject on demand.
 */
package com.pelviza.dimensions.enterprise.punch.offline;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OfflineRequest {

    // Object fields start as null, id and lastLoginTime as 0, and offlineUser as false until set.
    private String badgeNumber;
    private int id;
    private long lastLoginTime;
    private String json;
    private boolean offlineUser;
    private String personName;
    private String personNum;
    private String userName;

    // ------------------------------------------------------------------------

    public String getBadgeNumber() {
        return badgeNumber;
    }

    public int getId() {
        return id;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public String getJson() {
        return json;
    }

    // Null or malformed json yields a new empty object instead of an exception, so an empty body
    // and a bad one look the same. Each call parses again, and edits to the result do not change
    // json.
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

    public String getUserName() {
        return userName;
    }

    public boolean isOfflineUser() {
        return offlineUser;
    }

    // ------------------------------------------------------------------------

    public void setBadgeNumber(final String value) {
        badgeNumber = value;
    }

    public void setId(final int value) {
        id = value;
    }

    public void setLastLoginTime(final long value) {
        lastLoginTime = value;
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

    public void setUserName(final String value) {
        userName = value;
    }
}
