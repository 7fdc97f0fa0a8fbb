/*
 * Turns each configured action of a notification event into a NotificationCompat.Action button
 * whose broadcast PendingIntent targets EventActionReceiver. For every EventAction,
 * generateNotificationActions builds a JSON payload from the event's mobile group, the selected
 * action and buildActionPayload's subset of the push payload. It packs that payload into intent
 * extras with the notification id, title, person id and tenant id, and picks an icon from the
 * action name. Actions with unknown names, or whose payload fails as JSON, are left out, so the
 * list can be shorter than the event's actions.
 */
package com.pelviza.dimensions.enterprise.notification.event;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the mechanism for generating notification action buttons.
 */

public class EventActionProvider {

    private static final String LOG_PREFIX = "EventActionProvider::";

    /**
     * Action names matched against EventAction.getName() in the switch below; matching is exact
     * and case-sensitive, so "Approve" falls to the default branch and gets no button.
     */
    public static final String REVIEW = "review", DELETE = "delete", REFUSE = "refuse", REJECT = "reject",
                               APPROVE = "approve", ACCEPT = "accept", GOTO = "goto";

    /**
     * Overridable access to the singleton store; it supplies the request code used for each
     * PendingIntent.
     */
    protected DatabaseManager getDataStore() {
        return DatabaseManager.getInstance();
    }

    /**
     * Generates a list of actions available for an event.
     *
     * @param context        Android context
     * @param notificationId the ID of the notification that will be displayed
     * @param event          the notification event
     * @param payload        the notification payload
     * @return an list of all {@link NotificationCompat.Action} objects available for an event
     */
    public List<NotificationCompat.Action> generateNotificationActions(Context context, int notificationId,
                                                                       Event event, NotificationPayload payload) {

        Logs.info(LOG_PREFIX + "Generating notification action buttons");
        List<NotificationCompat.Action> notificationActions = new ArrayList<>();

        List<EventAction> eventActions = event.getActions();
        Logs.debug(LOG_PREFIX + eventActions.size() + " potential actions");

        // A JSON failure for one action is caught inside the loop, so the remaining actions are
        // still processed.
        for (EventAction action : eventActions) {
            try {
                Logs.debug(LOG_PREFIX + "Generating intent ACTION_PAYLOAD");

                // Shape example: {"mobileGroup": ..., "actionSelected":
                // {"name":"approve","displayName":...,"url":...}, "payloadParams": {...}}; it
                // travels as a string extra because an Intent extra cannot hold a JSONObject
                // directly.
                JSONObject intentActionPayload = new JSONObject();
                intentActionPayload.put("mobileGroup", event.getMobileGroup());
                intentActionPayload.put("actionSelected", action.toJson());
                // buildActionPayload runs once per action, so a malformed urlparams value throws
                // here on every pass and the method returns an empty list.
                intentActionPayload.put("payloadParams", buildActionPayload(payload));

                Logs.debug(LOG_PREFIX + "Generating intent pointing to EventActionReceiver");
                Intent actionIntent = new Intent(context, EventActionReceiver.class);
                actionIntent.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION");
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD", intentActionPayload.toString());
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME", action.getDisplayName());
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", notificationId);
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE", payload.getTitle());
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.PERSON_ID", payload.getValue("personid"));
                actionIntent.putExtra("com.pelviza.dimensions.enterprise.TENANT_ID", payload.getValue("tenantid"));

                // A fresh request code per action keeps the PendingIntents apart: Android matches
                // pending intents by request code plus intent action, component and data, not by
                // extras, so buttons sharing one code would share or cancel each other's intent.
                int id = getDataStore().nextPendingIntentId();
                Logs.debug(LOG_PREFIX + "Action being created: " + action.getDisplayName() + ", PendingIntent request ID: " + id);
                // FLAG_CANCEL_CURRENT drops any matching pending intent before this one is
                // created, so extras from an earlier notification are not reused; FLAG_IMMUTABLE
                // keeps the extras from being altered by whoever fires it.
                PendingIntent pendingActionIntent = PendingIntent.getBroadcast(context, id, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Action notificationAction;
                switch (action.getName()) {
                    case REVIEW: {
                        notificationAction = new NotificationCompat.Action(
                                R.drawable.ic_mark_as_reviewed, action.getDisplayName(), pendingActionIntent);
                        break;
                    }
                    case DELETE: {
                        notificationAction = new NotificationCompat.Action(
                                R.drawable.ic_delete, action.getDisplayName(), pendingActionIntent);
                        break;
                    }
                    // Refuse and reject share the close icon, just as approve and accept share the
                    // checkmark below.
                    case REFUSE:
                    case REJECT: {
                        notificationAction = new NotificationCompat.Action(
                                R.drawable.ic_close, action.getDisplayName(), pendingActionIntent);
                        break;
                    }
                    case APPROVE:
                    case ACCEPT: {
                        notificationAction = new NotificationCompat.Action(
                                R.drawable.ic_checkmark, action.getDisplayName(), pendingActionIntent);
                        break;
                    }
                    case GOTO: {
                        // A different action makes the intents no longer match, so this second
                        // PendingIntent is separate even with the same request code, and the
                        // receiver sees NOTIFICATION_NAV instead of NOTIFICATION_ACTION.
                        actionIntent.setAction("com.pelviza.dimensions.enterprise.NOTIFICATION_NAV");
                        PendingIntent pendingGotoIntent = PendingIntent.getBroadcast(context, id, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        notificationAction = new NotificationCompat.Action(
                                R.drawable.ic_goto, action.getDisplayName(), pendingGotoIntent);
                        break;
                    }
                    default: {
                        // Unrecognised names skip the add below; the request code taken above is
                        // already consumed.
                        continue;
                    }
                }

                notificationActions.add(notificationAction);
            } catch (JSONException e) {
                Logs.error(LOG_PREFIX + "Issue creating action payload for notification action: " + action.getName(), e);
            }
        }

        return notificationActions;
    }

    /**
     * Builds a JSON object comprised of notification event-specific data.
     *
     * @param payload the push notification payload
     * @return the JSON notification event payload
     * @throws JSONException when it is not possible to properly parse JSON
     */
    protected JSONObject buildActionPayload(NotificationPayload payload) throws JSONException {
        // With Android's org.json, put with a null value removes the key, so fields missing from
        // the push payload are absent from this object rather than null.
        JSONObject actionPayload = new JSONObject();
        actionPayload.put("uuid", payload.getValue("uuid"));
        actionPayload.put("personid", payload.getValue("personid"));
        actionPayload.put("username", payload.getValue("username"));
        actionPayload.put("tenantid", payload.getValue("tenantid"));
        actionPayload.put("event", payload.getValue("event"));
        // urlparams arrives as JSON text and is parsed into a nested object, e.g. "{\"id\":\"7\"}"
        // becomes {"id":"7"}; an absent value gives {} and unparseable text throws JSONException
        // to the caller.
        actionPayload.put("urlparams",
                payload.getValue("urlparams") == null ? new JSONObject() :
                        new JSONObject(payload.getValue("urlparams")));
        return actionPayload;
    }

}
