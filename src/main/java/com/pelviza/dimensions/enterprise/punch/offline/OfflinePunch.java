package com.pelviza.dimensions.enterprise.punch.offline;

import com.pelviza.dimensions.enterprise.logging.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for one punch. Only time, valid and xferJson reach toJson; the other fields are never
 * serialized.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OfflinePunch {

    private static final String PUNCH_TIME_KEY = "punchTime";
    private static final String PUNCH_VALID_KEY = "punchValid";
    private static final String PUNCH_XFER_JSON_KEY = "punchXferJson";

    // ------------------------------------------------------------------------

    private String logTag = "OfflinePunch::";

    private int status = -1;
    private boolean valid = false;

    private long time = 0;
    private long serverTime = 0;

    private String note = "";
    private String detail = "";

    private boolean corrected = false;
    private boolean synced = false;

    private String xferJson = "";

    // ------------------------------------------------------------------------

    public int getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public boolean isCorrected() {
        return corrected;
    }

    public String getXferJson() {
        return xferJson;
    }

    // ------------------------------------------------------------------------

    public JSONObject toJson() {
        JSONObject out = new JSONObject();

        // Written as the strings yes or no, not as a JSON boolean.
        String valid = this.valid ? "yes" : "no";

        try {
            // Integer division drops the remainder, so a time of 1999 is written as 1.
            out.put(PUNCH_TIME_KEY, this.time/1000);
            out.put(PUNCH_VALID_KEY, valid);
            // If xferJson was set to null, put removes the key, so the output then lacks
            // punchXferJson.
            out.put(PUNCH_XFER_JSON_KEY, this.xferJson);
        } catch (JSONException je) {
            Logs.error(logTag + je.getMessage(), je);
            // On failure the partly filled object is dropped and an empty one is returned.
            // OfflinePunchList skips empty results.
            out = new JSONObject(); // just initialize a new one
        }

        return out;
    }

    public long getTime() {
        return this.time;
    }

    public long getServerTime() {
        return this.serverTime;
    }

    public boolean isSynced() {
        return this.synced;
    }

    // ------------------------------------------------------------------------

    public String getDetail() {
        return detail;
    }

    public boolean isValid() {
        return valid;
    }

    // ------------------------------------------------------------------------

    public void setStatus(final int value) {
        status = value;
    }

    public void setNote(final String value) {
        note = value;
    }

    public void setCorrected(final boolean value) {
        corrected = value;
    }

    public void setXferJson(final String value) {
        xferJson = value;
    }

    public void setTime(final long value) {
        time = value;
    }

    public void setServerTime(final long value) {
        serverTime = value;
    }

    public void setSynced(final boolean value) {
        synced = value;
    }

    // ------------------------------------------------------------------------

    public void setDetail(final String value) {
        detail = value;
    }

    public void setValid(final boolean value) {
        valid = value;
    }
}
