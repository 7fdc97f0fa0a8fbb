/*
 * Common contract for push providers: register with a sender ID, deregister, and turn an incoming
 * message into a payload.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.fcm.PushMessage;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

public interface PushNotificationProvider {
    void register(String senderId);

    NotificationPayload parseMessage(PushMessage remoteMessage);
    
    void deregister();
}
