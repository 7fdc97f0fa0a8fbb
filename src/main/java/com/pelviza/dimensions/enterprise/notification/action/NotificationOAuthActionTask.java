/*
 * Sends a notification action over a web socket in the OAuth flow, without the recipient check
 * that NotificationActionTask performs. run wraps the action payload from the extras in a
 * push-action event. It builds a socket resource that receives the tenant ID from the extras and a
 * listener carrying the AuthCompletion callback, then connects it. On any failure it calls the
 * callback's onComplete and then broadcasts a launch-app request with both post-login flags set.
 */
package com.pelviza.dimensions.enterprise.notification.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.pelviza.dimensions.enterprise.auth.AuthCompletion;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.WebSocketResource;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.notification.event.EventActionListener;
import com.pelviza.dimensions.enterprise.notification.event.EventActionReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationOAuthActionTask implements Runnable {
    private static final String TAG = "NotificationActionForOAuthTask::";

    private Context context;
    private Bundle extras;
    /**
     * Passed to EventActionListener when setup succeeds and completed directly in run on failure,
     * so onComplete is reached on the failure paths without the listener.
     */
    private AuthCompletion callback;

    public NotificationOAuthActionTask(Context context, Bundle extras, AuthCompletion callback) {
        this.context = context;
        this.extras = extras;
        this.callback = callback;
    }

    protected WebSocketResource sendToSocket(List<String> events) throws ServerUrlException { //NOSONAR
        String csrf = getSessionManager().getValue("CSRF_TOKEN");
        // Read straight from the TENANT_ID extra, not parsed from the payload, and passed to the
        // resource factory where NotificationActionTask passes null.
        String tenantId = extras.getString("com.pelviza.dimensions.enterprise.TENANT_ID");

        return getConnectionManager().createWebSocketResource("/primus?csrf=" + csrf, events,
                new EventActionListener(context, extras, callback), tenantId);
    }

    protected DatabaseManager getSessionManager() {
        return DatabaseManager.getInstance();
    }

    protected ResourceFactory getConnectionManager() {
        return ResourceFactory.Companion.getInstance();
    }

    /**
     * Both flags true means that if NotificationActionTask later runs these extras and fails, it
     * only shows the failure notification instead of starting another login.
     */
    protected void launchApp() {
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        intent.putExtras(extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN", true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN", true);

        context.sendBroadcast(intent);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        String actionPayload = extras.getString("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");
        Logs.debug(TAG + "Action name = " + extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME") + ", Action payload = " + actionPayload);
        try {
            // There is no session check here; a payload that is not JSON throws JSONException and
            // ends in the generic handler.
            JSONObject actionPayloadObject = new JSONObject(actionPayload);
            JSONObject eventNameObject = new JSONObject();
            JSONArray eventArgsArray = new JSONArray();

            eventNameObject.put("name", "/mobileapp/push/action");
            eventArgsArray.put(actionPayloadObject);
            eventNameObject.put("args", eventArgsArray);
            List<String> data = new ArrayList<String>();
            data.add(eventNameObject.toString());

            WebSocketResource websocket = sendToSocket(data);
            websocket.connect(null);
        } catch (ServerUrlException e) {
            Logs.error(TAG + "Failed to create web socket web socket connection to server", e);
            // onComplete runs before the broadcast, so the callback holder is told the attempt
            // ended even though the action was not sent.
            callback.onComplete();
            launchApp();
        } catch (Exception e) {
            Logs.error(TAG + "Unexpected exception: ", e);
            callback.onComplete();
            launchApp();
        }
    }
}
