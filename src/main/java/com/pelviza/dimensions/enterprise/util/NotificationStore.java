package com.pelviza.dimensions.enterprise.util;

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
        // The provider is looked up again on every call, so each method uses whatever the factory
        // currently returns.
        getAppDataManager().getProvider().clearValues();
    }

    /**
     * Protected so a subclass can supply another factory. All three operations go through it.
     */
    protected PushProviderFactory getAppDataManager() {
        return PushProviderFactory.getInstance();
    }

    /*
    Retrieves the notification data for the message as a payload object.
    @param message - notification message object
    @return a notification payload model object
    */
    public NotificationPayload getPayload(PushMessage message) {
        
        return getAppDataManager().getProvider().getPayload(message);
    }
    
    /*
    Saves the action payload.
    @param actionPayload - action payload to store
    */
    public void saveValue(String actionPayload){
        getAppDataManager().getProvider().saveActionPayload(actionPayload);
    }
}
