/*
 * FCM push provider that passes registration to FCMRegistrationTask and deregistration to
 * FCMDeregistrationTask, each on a newly started thread, so both calls return at once. An incoming
 * message becomes a NotificationPayload built from its data map.
 */
package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.fcm.PushMessage;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.payload.NotificationPayload;

import java.util.Map;

public class FCMPushNotificationProvider implements PushNotificationProvider {

	private static final String logTag = "FCMPushNotificationProvider::";

    @Override
    public void register(String senderId) {
        // Each call starts its own thread, so repeated calls run registrations at the same time.
        Thread registrationThread = newRegistrationThread(senderId);
        registrationThread.start();
    }

    @Override
    public NotificationPayload parseMessage(PushMessage message) {

        Map<String, String> data = message.getData();
        
        Logs.debug(logTag + "Message data payload: " + data);

        return new NotificationPayload(data);
    }

	@Override
	public void deregister() {
		Thread deregistrationThread = newDeregistrationThread();
		deregistrationThread.start();
	}

	/**
	 * Protected so a subclass can supply a different thread for the task.
	 */
	protected Thread newDeregistrationThread() {
		return new Thread(new FCMDeregistrationTask());
	}

	protected Thread newRegistrationThread(String senderId) {
		return new Thread(new FCMRegistrationTask(senderId));
	}
}
