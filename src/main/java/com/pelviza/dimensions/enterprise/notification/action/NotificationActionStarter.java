/*
 * Runs a NotificationActionTask for the given context and extras on a newly created thread, which
 * start launches at once.
 */
package com.pelviza.dimensions.enterprise.notification.action;

import android.content.Context;
import android.os.Bundle;

public class NotificationActionStarter {

    protected Thread createTask(Context context, Bundle extras) {
        return new Thread(new NotificationActionTask(context, extras));
    }

    public void start(Context context, Bundle extras) {
        createTask(context, extras).start();
    }
}
