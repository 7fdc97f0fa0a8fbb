/*
 * Carries out a notification action on a background thread. run reads the action payload, display
 * name, title and post-login flags from the extras. It checks that the push was addressed to the
 * stored session's server and person, and if so wraps the payload in a push-action event, hands it
 * to a new web socket resource and connects it. A mismatched recipient or an unexpected error
 * shows a local failure notification. A missing session or a web socket setup failure instead goes
 * through handleFailure, which broadcasts to EventActionReceiver to start OAuth or launch the app,
 * depending on the flags in the extras.
 */
package com.pelviza.dimensions.enterprise.notification.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.WebSocketResource;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.database.NoSessionException;
import com.pelviza.dimensions.enterprise.punch.offline.RegionRecord;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.notification.event.EventActionListener;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionTask implements Runnable {
    private static final String TAG = "NotificationActionTask::";

    /**
     * Both are set once by the constructor; extras supplies every input of run, and all of it goes
     * into the broadcasts built by launchApp and launchOAuth.
     */
    private Context context;
    private Bundle extras;

    public NotificationActionTask(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    private void showFailureNotification(String title, String displayName) {
        String msg = context.getResources().getString(R.string.notification_action_failed, displayName);
        getNotificationUtils().showLocalNotification(context, title, msg, false);
    }

    /**
     * The flags are the ones launchOAuth and launchApp put on their broadcasts. With neither set,
     * a failure starts OAuth (post-OAuth true, post-app false). With only post-OAuth set, it
     * launches the app (both true). Once post-app is set, it no longer asks for a login and only
     * shows the failure notification.
     */
    protected void handleFailure(boolean postAppLogin, boolean postOAuthLogin, String title, String displayName) {
        if (postAppLogin) {
            showFailureNotification(title, displayName);
        } else if (postOAuthLogin) {
            launchApp();
        } else {
            launchOAuth();
        }
    }

    /**
     * Throws NoSessionException when the session ID or person ID is null. Otherwise the tenant ID
     * is mapped to its server's full session URL and compared with the session's, and the person IDs must
     * match. A null mapped value throws and reaches the generic handler.
     */
    protected boolean verifySession(String serverId, String userId, String username) throws NoSessionException {
        RegionRecord sessionInfo = getSessionManager().getSessionInfo();
        String recipientSessionUrl = getSessionManager().getFullSessionUrlByRealm(serverId);

        if (sessionInfo.getFullSessionUrl() == null || sessionInfo.getPersonNum() == null) {
            throw new NoSessionException("No session stored in the database.");
        } else {
            return recipientSessionUrl.equals(sessionInfo.getFullSessionUrl()) && (userId.equals(sessionInfo.getPersonNum()));
        }
    }

    /**
     * This lookup and the two below are overridable, so a subclass can substitute the database,
     * notification and network singletons.
     */
    protected DatabaseManager getSessionManager() {
        return DatabaseManager.getInstance();
    }

    protected NotificationUtils getNotificationUtils() {
        return NotificationUtils.getInstance();
    }

    /**
     * Puts the CSRF token from the database into the query of the socket path. The listener gets
     * no completion callback and no tenant ID is passed, unlike the OAuth variant, which passes
     * both.
     */
    protected WebSocketResource sendToSocket(List<String> events) throws ServerUrlException { //NOSONAR
        String csrf = getSessionManager().getValue("CSRF_TOKEN");

        return getConnectionManager().createWebSocketResource("/primus?csrf=" + csrf, events,
                new EventActionListener(context, extras, null), null);
    }

    protected ResourceFactory getConnectionManager() {
        return ResourceFactory.Companion.getInstance();
    }

    /**
     * Sets both post-login flags, so if these extras come back to run and fail again,
     * handleFailure only shows the failure notification.
     */
    protected void launchApp() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        intent.putExtras(extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);

        context.sendBroadcast(intent);
    }

    /**
     * Marks OAuth as attempted but the app login as not yet done, so the next handleFailure on
     * these extras moves on to launchApp.
     */
    protected void launchOAuth() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION");
        intent.putExtras(extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);

        context.sendBroadcast(intent);
    }

    @Override
    public void run() {
        // Lowers the priority of the thread created by NotificationActionStarter so the action
        // work yields to foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        String actionPayload = extras.getString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");
        String actionDisplayName = extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        String notificationTitle = extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        // Both flags default to false, which handleFailure treats as the first attempt and answers
        // by starting OAuth.
        boolean postOAuth = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", false);
        boolean postApp = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", false);
        Logs.debug(TAG + "Action name = " + actionDisplayName + ", Action payload = " + actionPayload);
        try {
            // A payload that is not valid JSON or lacks a payloadParams object throws
            // JSONException. Only the generic handler catches it, so the user gets the failure
            // notification with no login retry.
            JSONObject actionPayloadObject = new JSONObject(actionPayload);
            JSONObject params = actionPayloadObject.getJSONObject("payloadParams");
            // optString turns missing keys into empty strings, so an absent tenant or person ID
            // reaches verifySession as a non-null value.
            String serverId = params.optString("tenantid");
            String userId = params.optString("personid");
            String username = params.optString("username");

            if (verifySession(serverId, userId, username)) {
                JSONObject eventNameObject = new JSONObject();
                JSONArray eventArgsArray = new JSONArray();

                // Builds {"name":"/mobileapp/push/action","args":[payload]} with the whole
                // original payload, not only its params, serialized as the single string in the
                // event list.
                eventNameObject.put("name", "/mobileapp/push/action");
                eventArgsArray.put(actionPayloadObject);
                eventNameObject.put("args", eventArgsArray);
                List<String> data = new ArrayList<String>();
                data.add(eventNameObject.toString());

                WebSocketResource websocket = sendToSocket(data);
                websocket.connect(null);
            } else {
                // A session that exists but belongs to another server or person is not retried
                // through login; only the failure notification is shown.
                Logs.info(TAG + "Push recipient doesn't match current session user and server");
                showFailureNotification(notificationTitle, actionDisplayName);
            }
        } catch (ServerUrlException e) {
            Logs.error(TAG + "Failed to create web socket web socket connection to server", e);
            handleFailure(postApp, postOAuth, notificationTitle, actionDisplayName);
        } catch (NoSessionException e) {
            // Missing session data is handled like a socket setup failure and escalates through
            // login, not just a notification.
            Logs.error(TAG + "No session found", e);
            handleFailure(postApp, postOAuth, notificationTitle, actionDisplayName);
        } catch (Exception e) {
            Logs.error(TAG + "Unexpected exception: ", e);
            showFailureNotification(notificationTitle, actionDisplayName);
        }
    }
}
