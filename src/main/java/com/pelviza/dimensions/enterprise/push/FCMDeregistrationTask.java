/*
 * Removes this device's push token registration from the server, running on a background thread.
 * It reads the resource ID saved at registration. Only if that ID is non-null and non-empty does
 * it send a DELETE for it, and DeviceTokenDeregistrationHandler handles the reply. With no saved
 * ID it does nothing.
 */
package com.pelviza.dimensions.enterprise.push;

import android.os.Process;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.auth2.AuthMode;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.StringRequest;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;

import java.util.HashMap;

public class FCMDeregistrationTask implements Runnable {

	private static final String logTag = "FCMDeregistrationTask::";

	protected DatabaseManager getSettings() {
		return DatabaseManager.getInstance();
	}

	/**
	 * The resource ID becomes the last path segment, so ID abc gives /mobileapp/pushtoken/abc; the
	 * request uses AuthMode.NONE.
	 */
	protected StringRequest buildDeregistrationRequest(String resourceId) throws ServerUrlException {
		return getClient().createWebResource(WFDimensions.getInstance(),
				"/mobileapp/pushtoken/" + resourceId, null, AuthMode.NONE);
	}

	protected ResourceFactory getClient() {
		return ResourceFactory.Companion.getInstance();
	}

	@Override
	public void run() {
		// Lowers the priority of the thread running the task; FCMPushNotificationProvider gives
		// each task a thread of its own.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		try {
			
			Logs.debug(logTag + "De-registering device token with WFD");
			
			String resourceId = getSettings().getDevicePushTokenResourceId();
			
			if (resourceId != null && resourceId.length() > 0) {
			
				Logs.info(logTag + "Existing resource ID found, preceding with deregistration from server");
				
				StringRequest wfdResource = buildDeregistrationRequest(resourceId);
				wfdResource.delete(new DeviceTokenDeregistrationHandler(), new HashMap<String, String>());
			}
		} catch (ServerUrlException serverUrlException) {

			// If the URL cannot be built, no request is sent and the stored ID is kept.
			Logs.error(logTag + "Failed to deregister device token on server.", serverUrlException);
		}
	}
}
