/*
 * Push provider used when FCM is unavailable. register and deregister do nothing, and parseMessage
 * returns null, so callers must handle a null payload.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.fcm.PushMessage;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

public class NoOpPushNotificationProvider implements PushNotificationProvider {
    @Override
    public void register(String senderId) {
    }

    @Override
    public NotificationPayload parseMessage(PushMessage message) {
        return null;
    }

	@Override
	public void deregister() {
		
	}
}
