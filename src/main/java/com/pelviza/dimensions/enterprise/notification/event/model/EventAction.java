package com.pelviza.dimensions.enterprise.notification.event.model;

import com.pelviza.dimensions.enterprise.logging.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to store event action configuration data. The content comes directly from the
 * event action mobile group configuration and follows that structure.
 *
 */
public class EventAction {

    private static final String LOG_PREFIX = "EventAction::";

    private String name;
    private String displayName;
    private String url;

    /**
     * Converts the event data type to JSON.
     *
     * @return an event action represented in JSON
     */
    public JSONObject toJson() {
        try {
            // JSONObject.put removes the key for a null value, so unset fields are absent from the
            // output, not null.
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("displayName", displayName);
            json.put("url", url);
            return json;
        } catch (JSONException e) {
            Logs.error(LOG_PREFIX + e.getMessage(), e);
            // On failure this returns an empty object rather than throwing.
            return new JSONObject();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty string, not null, when the configuration entry had no url, because it is parsed with
     * optString.
     */
    public String getUrl() {
        return url;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
