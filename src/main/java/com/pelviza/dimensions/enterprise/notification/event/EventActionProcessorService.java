/*
 * Carries out a notification action as queued background work. enqueue schedules an intent under a
 * fixed job ID. onHandleWork first dismisses the notification named in the intent, then passes the
 * intent's extras to a new NotificationActionStarter. Protected factory methods let a subclass
 * supply its own starter or notification helper.
 */
package com.pelviza.dimensions.enterprise.notification.event;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelviza.dimensions.enterprise.notification.action.NotificationActionStarter;
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils;
import com.pelviza.dimensions.enterprise.logging.Logs;

/*
This calls the NotificationActionStarter to process the notification action.
*/
public class EventActionProcessorService extends JobIntentService {
    
    private static final String TAG = "EventActionProcessorService::";
    
    /**
     * JobIntentService needs every enqueue for this class to use the same job ID.
     */
    private static final int JOB_ID = 1000;
    
    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, EventActionProcessorService.class, JOB_ID, work);
    }
    
    /*
    Retrieve the handler for this intent service.
    */
    protected NotificationActionStarter createActionHandler(){
        return new NotificationActionStarter();
    }
    
    /*
    Retrieves the instance of the notification manager.
    */
    protected NotificationUtils getNotificationUtils(){
        return NotificationUtils.getInstance();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        //Dismiss the notification based on the ID
        int notificationId = intent.getIntExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", -1);
        Logs.debug(TAG + "Dismissing notification ID: " + notificationId);
        getNotificationUtils().cancelNotification(this, notificationId);

        // A new starter for each work item, made after dismissal, so the notification is gone
        // before the action starts.
        NotificationActionStarter actionHandler = createActionHandler();
        actionHandler.start(this,intent.getExtras());
        
    }
}
