package com.pelviza.dimensions.enterprise.punch.offline;

import org.json.JSONObject;

/**
 * Plain holder. Fields stay null, 0 or false until set, and setters store values without checks.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OfflineRequest {

    private String source;
    private int code;
    private long timestamp;
    private String json;
    private boolean read;
    private String payload;
    private String title;
    private String message;

    // ------------------------------------------------------------------------

    public String getSource() {
        return source;
    }

    public int getCode() {
        return code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getJson() {
        return json;
    }

    // Parses json anew on each call, so edits to the result are not kept. Any exception, such as
    // one from malformed text, yields an empty object, so callers cannot tell bad input from an
    // empty one.
    public JSONObject parseJson() {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }

    // ------------------------------------------------------------------------

    public void setSource(final String value) {
        source = value;
    }

    public void setCode(final int value) {
        code = value;
    }

    public void setTimestamp(final long value) {
        timestamp = value;
    }

    public void setJson(final String value) {
        json = value;
    }

    public void setRead(final boolean value) {
        read = value;
    }

    public void setPayload(final String value) {
        payload = value;
    }

    public void setTitle(final String value) {
        title = value;
    }

    public void setMessage(final String value) {
        message = value;
    }
}
