/*
 * Holds one configured notification event with plain accessors: its mobile group, event name,
 * role, category name and display name, and action list. toJson serialises it back to JSON in the
 * same shape SaveEventConfigTask reads, and toString returns that JSON text.
 */
package com.pelviza.dimensions.enterprise.notification.event.model;

import com.pelviza.dimensions.enterprise.logging.Logs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to store event configuration data. The content comes directly from the
 * mobile group event configuration and follows that structure.
 *
 */

public class Event {

    private static final String LOG_PREFIX = "Event::";

    private String event;
    private String role;
    private String mobileGroup;
    private String categoryName;
    private String categoryDisplayName;
    /**
     * Null until setActions is called; hasActions and toJson both allow for that.
     */
    private List<EventAction> actions;

    public List<EventAction> getActions() {
        return actions;
    }

    public String getCategoryDisplayName() {
        return categoryDisplayName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Converts the event data type to JSON.
     *
     * @return an event represented in JSON
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // With Android's org.json a null value removes the key, so unset fields are simply
            // absent from the output.
            json.put("mobileGroup", mobileGroup);
            json.put("event", event);
            json.put("role", role);
            // The category is written only when both parts are set, so a half-filled category is
            // dropped rather than emitted with one key.
            if (categoryName != null && categoryDisplayName != null) {
                JSONObject category = new JSONObject();
                category.put("name", categoryName);
                category.put("displayName", categoryDisplayName);
                json.put("category", category);
            }

            // Every successful result carries an actions array, empty when the list is null or has
            // no entries.
            JSONArray jsonActions = new JSONArray();
            if (actions != null) {
                for (EventAction action : actions) {
                    jsonActions.put(action.toJson());
                }
            }
            json.put("actions", jsonActions);

            return json;
        } catch (JSONException e) {
            Logs.error(LOG_PREFIX + e.getMessage(), e);
            // Returning an empty object spares toString and the logging callers from handling the
            // exception.
            return new JSONObject();
        }
    }

    public String getMobileGroup() {
        return mobileGroup;
    }

    public String getRole() {
        return role;
    }

    public boolean hasActions() {
        return this.actions != null && !this.actions.isEmpty();
    }

    public void setActions(List<EventAction> actions) {
        this.actions = actions;
    }

    public void setCategoryDisplayName(String categoryDisplayName) {
        this.categoryDisplayName = categoryDisplayName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setMobileGroup(String mobileGroup) {
        this.mobileGroup = mobileGroup;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

}
