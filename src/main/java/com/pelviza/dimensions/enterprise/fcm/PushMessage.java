package com.pelviza.dimensions.enterprise.fcm;

import java.util.Map;

// Firebase Cloud Messaging push message via FCM.
public interface PushMessage {

    /**
     * May be null. RemoteMessageAdapter returns null when it wraps no message.
     */
    public String getSender();

    public Map<String, String> getData();
}
