/*
 * Parses the event configuration text received over the socket and stores one Event per entry
 * through DatabaseManager, at background priority. run finds the first JSON object in the incoming
 * array, reads its eventConfig array and passes it to parseEvents. parseEvents maps each entry's
 * mobile group, event, role, optional category and action list onto Event and EventAction models
 * and saves each one. An entry that fails to parse does not stop the loop over later entries.
 */
package com.pelviza.dimensions.enterprise.notification.event.config;

import android.os.Process;

import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the persisting of the event configuration data.
 */

public class SaveEventConfigTask implements Runnable {

    private static final String LOG_PREFIX = "SaveEventConfigTask::";

    private String rawConfig;

    public SaveEventConfigTask(String rawConfig) {
        this.rawConfig = rawConfig;
    }

    protected DatabaseManager getDataStore() {
        return DatabaseManager.getInstance();
    }

    /**
     * Required keys use getString and throw when missing: mobileGroup, plus name and displayName
     * inside category and inside each action; event, role and url use optString and fall back to
     * empty text.
     */
    protected void parseEvents(JSONArray events) {
        Logs.info(LOG_PREFIX + "Attempting to parse events...");

        for (int i = 0; i < events.length(); i++) {
            Event event = new Event();

            try {
                JSONObject data = events.getJSONObject(i);
                event.setMobileGroup(data.getString("mobileGroup"));
                event.setEvent(data.optString("event"));
                event.setRole(data.optString("role"));

                // A missing category leaves both category fields null, which Event.toJson then
                // omits.
                JSONObject category = data.optJSONObject("category");
                if (category != null) {
                    event.setCategoryName(category.getString("name"));
                    event.setCategoryDisplayName(category.getString("displayName"));
                }

                JSONArray rawActions = data.optJSONArray("actions");
                // A missing actions array still stores an empty list, so hasActions reports false
                // rather than the list being null.
                List<EventAction> actions = new ArrayList<>();
                if (rawActions != null) {
                    for (int k = 0; k < rawActions.length(); k++) {
                        JSONObject actionData = rawActions.getJSONObject(k);
                        EventAction action = new EventAction();
                        action.setName(actionData.getString("name"));
                        action.setDisplayName(actionData.getString("displayName"));
                        action.setUrl(actionData.optString("url"));
                        actions.add(action);
                    }
                }
                event.setActions(actions);
            } catch (JSONException e) {
                Logs.error(LOG_PREFIX + "Issue parsing event configuration data", e);
                event = null;
            } finally {
                // The event is null only when parsing failed; it is still saved, without the log line
                if (event != null) {
                    Logs.debug(LOG_PREFIX + "Saving event: " + event.toString());
                }
                getDataStore().saveNotificationEvent(event);
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // Null or empty text returns early, since new JSONArray would otherwise throw on it.
            if (rawConfig == null || rawConfig.isEmpty()) {
                Logs.info(LOG_PREFIX + "No event configuration data to parse");
                return;
            }
            JSONArray messages = new JSONArray(rawConfig);

            JSONObject configObject = null;
            int index = 0;
            // Skips non-object elements: for [null, "x", {"eventConfig":[...]}] the loop stops at
            // index 2 with that object; an array holding no objects leaves configObject null.
            while (index < messages.length() && configObject == null) {
                configObject = messages.optJSONObject(index++);
            }

            if (configObject != null && configObject.has("eventConfig")) {
                JSONArray eventConfig = configObject.getJSONArray("eventConfig");
                parseEvents(eventConfig);
            } else {
                Logs.info(LOG_PREFIX + "The event configuration was not retrieved.");
            }
        } catch (JSONException e) {
            Logs.error(LOG_PREFIX + "Issue parsing event configuration data", e);
        }
    }

}
