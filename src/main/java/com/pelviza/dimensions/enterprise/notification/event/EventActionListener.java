/*
 * Watches the web socket session that runs a notification's push action and reports the outcome as
 * a local notification, since the app may be in the background. The text onMessage looks in a
 * message's args array for an object holding pushActionResult. Finding one shows a submitted
 * notice and closes the socket. Five messages without one show a failure notice. If the socket
 * closes or fails first, the POST_APP_LOGIN and POST_OAUTH_LOGIN extras choose the next step: show
 * a failure, broadcast LAUNCH_APP, or broadcast an OAuth retry to EventActionReceiver.
 * postActionHandler.onComplete runs after every close or failure.
 */
package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils;
import com.pelviza.dimensions.enterprise.auth.AuthCompletion;
import com.pelviza.dimensions.enterprise.auth.NoOpCompletion;
import com.pelviza.dimensions.enterprise.auth2.WebSocketCloseCodes;
import com.pelviza.dimensions.enterprise.logging.Logs;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
This determines what to do based on the socket message.  The app could still be running in the background so
a notification has to be shown for the result.  If the PIN is required, then generate instructions for that.
*/
public class EventActionListener extends WebSocketCloseCodes {
    
    private static final String LOG_TAG = "EventActionListener::";
    
    private final Context context;
    private final Bundle extras;
    private final AuthCompletion postActionHandler;
    
    /**
     * Counts every text message, including ones that fail to parse or have no args; the fifth one
     * ends the session.
     */
    private int messageCount = 0;
    /**
     * Set only when a push action result arrives.
     */
    private boolean pushResultReceived = false;
    /**
     * Also set when a failure notice is shown. The close and failure callbacks then skip their
     * fallback, so the outcome is reported once.
     */
    private boolean sessionFinished = false;

    /*
    Constructor
    @param context - Android application context
    @param extras - extras of the notification action
    @param authCompletion - callback upon completion of authentication step.
    */
    public EventActionListener(Context context, Bundle extras, AuthCompletion authCompletion) {
        this.context = context;
        this.extras = extras;
        // A null callback becomes a NoOpCompletion, so onClosed and onFailure can call onComplete
        // without a null check.
        postActionHandler = (authCompletion==null)? new NoOpCompletion() : authCompletion;
    }

    /**
     * Sends the original extras with both flags true. A listener built from these extras then
     * takes the postLogin branch on a failed session and shows a failure instead of asking for
     * login again.
     */
    protected void launchAppAfterLogin(){
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        intent.putExtras(extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN",true);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN",true);
        context.sendBroadcast(intent);
    }
    
    /**
     * POST_OAUTH_LOGIN true with POST_APP_LOGIN false means a listener built from these extras
     * answers a failed session with the launch-app step rather than another OAuth retry.
     */
    protected void retryViaOAuth(){
        Intent intent = new Intent(context, EventActionReceiver.class);
        intent.setAction("com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION");
        intent.putExtras(extras);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_APP_LOGIN",false);
        intent.putExtra("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN",true);
        context.sendBroadcast(intent);
    }
    
    /*
    Shows a notification that the action for this event failed.
    */
    protected void showActionFailed(){
        String actionName = extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        String notificationTitle = extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        // The action's display name fills the resource's placeholder, and the notice reuses the
        // original notification's title.
        String message = context.getResources().getString(R.string.notification_action_failed, actionName);
        getNotificationUtils().showLocalNotification(context, notificationTitle, message, false);
    }
    
    /*
    Shows a notification that the action for this event was submitted.
    */
    protected void showActionSubmitted(){
        String actionName = extras.getString("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME");
        String notificationTitle = extras.getString("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE");
        String message = context.getResources().getString(R.string.notification_action_submitted, actionName);
        getNotificationUtils().showLocalNotification(context, notificationTitle, message, false);
    }
    
    /*
    Retrieves the instance of the notification manager.
    */
    protected NotificationUtils getNotificationUtils() {
        return NotificationUtils.getInstance();
    }
    
    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        Logs.info(LOG_TAG + "CLOSED: " + code + " " + reason);
        
        // Skipped once a result or a failure notice has been handled. POST_APP_LOGIN true shows
        // the failure whatever the other flag is. Only POST_OAUTH_LOGIN true broadcasts
        // LAUNCH_APP. Both false starts the OAuth retry.
        if(!pushResultReceived && !sessionFinished){
            boolean postOAuth = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN",false);
            boolean postLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN",false);
            if(postLogin){
                //If the user already restarted the app for login, then don't change the settings again.
                showActionFailed();
                sessionFinished = true;
            }else if(postOAuth){
                launchAppAfterLogin();
            }else{
                retryViaOAuth();
            }
        }

        Logs.info(LOG_TAG + "Handling post action steps");
        postActionHandler.onComplete();
    }
    
    @Override
    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        Logs.info(LOG_TAG + "CLOSING: " + code + " " + reason);
        // Answers the server's close with a normal close to finish the closing handshake, after
        // which OkHttp reports onClosed.
        webSocket.close(CLOSE_NORMAL, null);
    }
    
    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
        Logs.error(LOG_TAG + "Web socket failure", t);
        if (response != null) {
            // Reading the response is guarded, so an exception here cannot skip the fallback and
            // completion below.
            try {
                Logs.error(LOG_TAG + "Response code: " + response.code() + ", response message: " + response.message());
            } catch (Exception ex) {
                Logs.error(LOG_TAG + "Exception reading response", ex);
            }
        }
        // Same decision as in onClosed, repeated here because OkHttp makes no further listener
        // calls after onFailure.
        if(!pushResultReceived && !sessionFinished){
            boolean postOAuth = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_OAUTH_LOGIN",false);
            boolean postLogin = extras.getBoolean("com.pelviza.dimensions.enterprise.POST_APP_LOGIN",false);
            if(postLogin){
                //If the user already restarted the app for login, then don't change the settings again.
                showActionFailed();
                sessionFinished = true;
            }else if(postOAuth){
                launchAppAfterLogin();
            }else{
                retryViaOAuth();
            }
        }

        Logs.info(LOG_TAG + "Handling post action steps");
        postActionHandler.onComplete();
        // The socket is closed with the policy-violation code only after completion has run.
        webSocket.close(CLOSE_POLICY_VIOLATION, null);
    }
    
    @Override
    public void onMessage(@NotNull WebSocket socket, @NotNull String text) {
        Logs.info(LOG_TAG + "MESSAGE: " + text);
        messageCount++;
        try {
            JSONObject messageJSON = new JSONObject(text);
            //Response is the result of executing the push action. 
            if(messageJSON.has("args")){
                JSONArray args = messageJSON.getJSONArray("args");
                JSONObject result = null;
                int i = 0;
                // Stops at the first element that is a JSON object, because optJSONObject gives
                // null for other types. For args [42, "x", {...}] the loop ends with result at
                // index 2 and i equal to 3.
                while(i < args.length() && result==null){
                    result = args.optJSONObject(i);
                    i++;
                }
                // Only the presence of the key counts, not its value. A message without args is
                // ignored apart from the count.
                if(result!=null && result.has("pushActionResult")){
                    pushResultReceived = true;
                    showActionSubmitted();
                    sessionFinished = true;
                    Logs.debug(LOG_TAG + "Received response for push action, closing socket");
                    socket.close(CLOSE_NORMAL, null);
                }else{
                    Logs.info(LOG_TAG+"The push action result was not retrieved.");
                }
                
            }
        } catch (JSONException e) {
            // Unparseable text is logged and still counts toward the limit.
            Logs.error(LOG_TAG + "Message exception", e);
        }

        Logs.debug(LOG_TAG + "Message count: " + messageCount);
        // Four messages without a result leave the socket open. The fifth shows a failure notice,
        // if nothing has been reported yet, and closes the socket.
        if (messageCount >= 5) {
            if(!pushResultReceived && !sessionFinished){
                //We will want to show an error here since it won't get shown otherwise.
                showActionFailed();
                sessionFinished = true;
            }
            Logs.debug(LOG_TAG + "Message count max reached, closing socket");
            socket.close(CLOSE_NORMAL, null);
        }
    }
    
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
        Logs.info(LOG_TAG + "MESSAGE: " + bytes.hex());
        // Binary frames are not handled, so the socket is closed with the unsupported-data code.
        // onClosed or onFailure then decides the outcome.
        webSocket.close(CLOSE_UNSUPPORTED_DATA, null);
    }
    
    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        // Nothing is sent on open; the session only waits for server messages.
        Logs.info(LOG_TAG + "Open socket. " + response.message());
    }
}
