package com.pelviza.dimensions.enterprise.notification.event;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adp.dimensions.enterprise.R;
import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils;
import com.pelviza.dimensions.enterprise.auth.starter.AuthStarter;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;

/*
This handles an intent for a notification event: a tap or navigation,
a notification action, starting an OAuth session for an action, or
launching the app so the user can log in before the action is handled.
*/
public class EventActionReceiver extends BroadcastReceiver {

    private static final String TAG = "EventActionReceiver::";
    
    /**
     * Used as the host of the launch URI: notif for a tap, launch for a login before an action.
     */
    protected static final String SOURCE_NOTIFICATION = "notif";
    protected static final String SOURCE_LAUNCH = "launch";

    /**
     * Retrieves the session launcher.
     */
    protected AuthStarter getSessionLauncher() {
        ResourceFactory factory = getAppComponent();
        return factory.getAuthenticator();
    }

    /**
     * Retrieves the preferences object.
     */
    protected DatabaseManager getPreferences() {
        return DatabaseManager.getInstance();
    }
    
    /**
     * Retrieves the key guard manager.
     */
    protected KeyguardManager getKeyguardManager(Context context) {
        return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /*
    Retrieves the reference to the event manager,
    */
    protected NotificationUtils getNotificationUtils(){
        return NotificationUtils.getInstance();
    }

    /*
    Retrieves reference to the primary component for the application.
    */
    protected ResourceFactory getAppComponent(){
        return ResourceFactory.Companion.getInstance();
    }
    
    /*
    Starts the authentication process with OAuth in a background session.
    @param context
    @param intent
    */
    protected void startOAuthSession(Context context, Intent intent){
        
        // Either ID is null if the sender did not include it.
        String tenantId = intent.getStringExtra("com.pelviza.dimensions.enterprise.TENANT_ID");
        String personId = intent.getStringExtra("com.pelviza.dimensions.enterprise.PERSON_ID");
        
        // The completion receives all extras of the intent, including the POST_APP_LOGIN and
        // POST_OAUTH_LOGIN flags set by EventActionListener.
        EventAppLauncher completion = new EventAppLauncher(context,intent.getExtras());
        getSessionLauncher().startAuthentication(tenantId,personId,completion,true,true,true);
        
    }
    
    /*
    Launches the app so the user can login using the PIN.
    @param context
    @param intent
    */
    protected void launchAppForLogin(Context context, Intent intent){
        
        // Saved under APP_LAUNCH_ keys before the app is opened. These are separate from the
        // NOTIFICATION_ACTION_PAYLOAD key that a plain tap writes.
        getPreferences().setValue("APP_LAUNCH_NOTIFICATION_TITLE",intent.getStringExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_TITLE"));
        getPreferences().setValue("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD",intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD"));
        getPreferences().setValue("APP_LAUNCH_NOTIFICATION_ACTION_DISPLAY_NAME",intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_DISPLAY_NAME"));

        //Hide the dropdown menu
        Logs.debug(TAG+"Closing notification tray");
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        
        //Launch the app
        Logs.debug(TAG+"Launching the app");
        openMainActivity(context, SOURCE_LAUNCH);
        
    }
    
    /*
    Hands the action requested by the user to the processor service.
    @param context
    @param intent
    */
    protected void handleNotificationAction(Context context, Intent intent){
        
        // Retargets the received intent itself, so its action and all extras reach the service
        // unchanged.
        intent.setClass(context,EventActionProcessorService.class);
        EventActionProcessorService.enqueue(context,intent);
    }
    
    /*
    Handles the user's tapping of the notification.  The notification is
    dismissed, the notification tray is closed and the payload is saved.
    Then the app is opened with the notification source.
    @param context
    @param intent
    */
    protected void handleNotificationTap(Context context, Intent intent){
        
        //Dismiss the current notification from the status bar
        int notificationId = intent.getIntExtra("com.pelviza.dimensions.enterprise.NOTIFICATION_ID", -1);
        Logs.debug(TAG+"Dismissing notification ID: "+notificationId);
        getNotificationUtils().cancelNotification(context, notificationId);
        
        //Hide the dropdown menu
        Logs.debug(TAG+"Closing notification tray");
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        
        String payload = intent.getStringExtra("com.pelviza.dimensions.enterprise.ACTION_PAYLOAD");
        // Stored before the app opens. This also happens when the keyguard is locked and only the
        // tap-to-open notification appears.
        getPreferences().setValue("NOTIFICATION_ACTION_PAYLOAD",payload);
        
        openMainActivity(context,SOURCE_NOTIFICATION);
    }
    
    /**
     * Opens the app if the user has unlocked the device.  Otherwise, show the tap to open notification.
     */
    protected void openMainActivity(Context context, String notifSource){
        KeyguardManager keyguardManager = getKeyguardManager(context);
        // While the keyguard is locked, no activity is started. The user gets a tap-to-open
        // notification carrying the same source instead.
        if(keyguardManager.isKeyguardLocked()){
            getNotificationUtils().showTapToOpenNotification(context,notifSource);  
        }else{
            //Launch the app if the user has unlocked the device.
            String appScheme = context.getResources().getString(R.string.app_scheme);
            Intent launchIntent = new Intent(context, MainActivity.class);
            // Needed to start an activity from a receiver's context, which is not an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(Intent.ACTION_VIEW);
            // The URI reads <app_scheme>://notif or <app_scheme>://launch, so the source travels
            // as the URI host.
            launchIntent.setData(Uri.parse(appScheme + "://" + notifSource));
            context.startActivity(launchIntent);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // A switch on a null String throws, so a missing action maps to "" and falls to default.
        String action = (intent.getAction()!=null)?intent.getAction():"";
        
        // OAUTH_FOR_NOTIFICATION_ACTION and LAUNCH_APP are also broadcast back here by
        // EventActionListener when an action's socket session fails.
        switch (action) {
            case "com.pelviza.dimensions.enterprise.NOTIFICATION_NAV":
                Logs.info(TAG + "Attempting to handle notification TAP or GOTO action");
                handleNotificationTap(context,intent);
                break;
            case "com.pelviza.dimensions.enterprise.OAUTH_FOR_NOTIFICATION_ACTION":
                Logs.info(TAG+"Attempting to start session via OAuth to handle notification action");
                startOAuthSession(context,intent);
                break;
            case "com.pelviza.dimensions.enterprise.LAUNCH_APP":
                Logs.info(TAG+"Attempting to launch the app for user login to handle action");
                launchAppForLogin(context,intent);
                break;  
            case "com.pelviza.dimensions.enterprise.NOTIFICATION_ACTION":
                Logs.info(TAG+"Attempting to handle notification action");
                handleNotificationAction(context,intent);
                break;   
            default:
                Logs.info(TAG+"Not a supported action:"+action);
                break;    
        }

    }

}
