package com.pelviza.dimensions.enterprise.util;

import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.fcm.PushMessage;
import com.pelviza.dimensions.enterprise.push.PushProviderFactory;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

/*
Stores the notification action payload.
*/
public class NotificationStore {

    private static NotificationStore instance = new NotificationStore();

    public static NotificationStore getInstance() {
        return instance;
    }

    /*
    Removes the stored notification values.
    */
    public void clear() {
        DatabaseManager.getInstance().clearValue(DatabaseManager.NOTIFICATION_ACTION_PAYLOAD_KEY);
    }

    /**
     * Protected so a subclass can supply another factory. The provider is looked up again on every
     * call, so each method uses whatever the factory currently returns.
     */
    protected PushProviderFactory getPushProviderFactory() {
        return PushProviderFactory.getInstance();
    }

    /*
    Retrieves the notification data for the message as a payload object.
    @param message - notification message object
    @return a notification payload model object
    */
    public NotificationPayload getPayload(PushMessage message) {
        
        return getPushProviderFactory().getProvider().parseMessage(message);
    }
    
    /*
    Registers the device for push notifications with the token.
    */
    public void register(String token) {
        getPushProviderFactory().getProvider().register(token);
    }

    /*
    Deregisters the device from push notifications.
    */
    public void unregister() {
        getPushProviderFactory().getProvider().deregister();
    }

    /*
    Saves the action payload.
    @param actionPayload - action payload to store
    */
    public void saveValue(String actionPayload){
        DatabaseManager.getInstance().setValue(DatabaseManager.NOTIFICATION_ACTION_PAYLOAD_KEY, actionPayload);
    }
}
