package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelviza.dimensions.enterprise.auth.AuthListener;
import com.pelviza.dimensions.enterprise.auth.AuthCompletion;
import com.pelviza.dimensions.enterprise.notification.action.NotificationOAuthActionTask;

/**
 * Launch the application via a notification transition event.
 */

public class EventAppLauncher implements AuthListener {

    private Context context;
    private Bundle extras;

    /**
     * Constructs this listener object with context information.
     *
     * @param context  Android context
     * @param extras   notification extra data, including necessary payload data
     */
    public EventAppLauncher(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    /**
     * Handles an authentication failure information.
     */
    @Override
    public void onFailure() {
        // On authentication failure, the original notification extras are re-broadcast to
        // EventActionReceiver as LAUNCH_APP.
        Intent launchIntent = new Intent(context, EventActionReceiver.class);
        launchIntent.setAction("com.pelviza.dimensions.enterprise.LAUNCH_APP");
        launchIntent.putExtras(extras);
        context.sendBroadcast(launchIntent);
    }

    @Override
    public void onSuccess(AuthCompletion completion) {
        // The callback work runs on a new thread, never on the thread that delivered onSuccess.
        createThread(completion).start();
    }

    /**
     * Creates a thread to handle the authentication callback.
     *
     * @param completion the authentication callback
     * @return the thread to handle the callback
     */
    protected Thread createThread(AuthCompletion completion) {
        // Returns the thread unstarted; onSuccess is what starts it.
        return new Thread(new NotificationOAuthActionTask(context, extras, completion));
    }

}
