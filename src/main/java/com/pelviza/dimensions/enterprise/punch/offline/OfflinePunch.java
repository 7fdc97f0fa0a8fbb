/*
 * Holds the state of one offline punch through plain getters and setters. toJson exports only
 * three things: the time in whole seconds, validity as "yes" or "no" text, and the stored xferJson
 * string. No other field appears in that output.
 */
package com.pelviza.dimensions.enterprise.punch.offline;

import com.pelviza.dimensions.enterprise.logging.Logs;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OfflinePunch {

    private static final String PUNCH_TIME_KEY = "punchTime";
    private static final String PUNCH_VALID_KEY = "punchValid";
    private static final String PUNCH_XFER_JSON_KEY = "punchXferJson";

    // ------------------------------------------------------------------------

    private String logTag = "OfflinePunch::";

    // Stays -1 until setId is called; setId stores any value without checks.
    private int id = -1;
    private boolean valid = false;

    // toJson divides this by 1000, so it is read there as milliseconds.
    private long time = 0;
    private long uptime = 0;

    private String location = "";
    private String transfer = "";

    private boolean mealOverride = false;
    private boolean rebootSincePunch = false;

    // Kept as text and put into the JSON as a string value, so it nests as a quoted string, not as
    // an object.
    private String xferJson = "";

    // ------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public boolean isMealOverride() {
        return mealOverride;
    }

    public String getXferJson() {
        return xferJson;
    }

    // ------------------------------------------------------------------------

    public JSONObject toJson() {
        JSONObject out = new JSONObject();

        // Validity goes out as "yes" or "no" text, not as a JSON boolean.
        String valid = this.valid ? "yes" : "no";

        try {
            // Integer division truncates, e.g. 90500 becomes 90.
            out.put(PUNCH_TIME_KEY, this.time/1000);
            out.put(PUNCH_VALID_KEY, valid);
            out.put(PUNCH_XFER_JSON_KEY, this.xferJson);
        } catch (JSONException je) {
            Logs.error(logTag + je.getMessage(), je);
            // On failure the result is an empty object rather than a partial one; OfflinePunchList
            // skips empty objects.
            out = new JSONObject(); // just initialize a new one
        }

        return out;
    }

    public long getTime() {
        return this.time;
    }

    public long getUptime() {
        return this.uptime;
    }

    public boolean isRebootSincePunch() {
        return this.rebootSincePunch;
    }

    // ------------------------------------------------------------------------

    public String getTransfer() {
        return transfer;
    }

    public boolean isValid() {
        return valid;
    }

    // ------------------------------------------------------------------------

    public void setId(final int value) {
        id = value;
    }

    public void setLocation(final String value) {
        location = value;
    }

    public void setMealOverride(final boolean value) {
        mealOverride = value;
    }

    public void setXferJson(final String value) {
        xferJson = value;
    }

    public void setTime(final long value) {
        time = value;
    }

    public void setUptime(final long value) {
        uptime = value;
    }

    public void setRebootSincePunch(final boolean value) {
        rebootSincePunch = value;
    }

    // ------------------------------------------------------------------------

    public void setTransfer(final String value) {
        transfer = value;
    }

    public void setValid(final boolean value) {
        valid = value;
    }
}
