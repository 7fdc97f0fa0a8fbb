/*
 * Gets an FCM token for a sender ID and registers it with the server, running on a background
 * thread. run fetches the token, saves it locally, builds a POST to /mobileapp/pushtoken and sends
 * a JSON body holding the token and this installation's ID; DeviceTokenRegistrationHandler handles
 * the reply. Exceptions are logged, not thrown, so the thread ends without an error.
 */
package com.pelviza.dimensions.enterprise.push;

import android.os.Process;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.auth2.AuthMode;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.StringRequest;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMRegistrationTask implements Runnable {

	private static final String logTag = "FCMRegistrationTask::";
	
	private String senderId = null;
	
	public FCMRegistrationTask(String senderId) {
		super();
		this.senderId = senderId;
	}
	
	/**
	 * Produces, for example, {"type":"FCM","value":"<token>","appInstanceId":"<id>"}; if a put
	 * throws, the fields added before it are still returned.
	 */
	private String buildRequestBody(String token) {
		
		JSONObject requestBody = new JSONObject();
		
		try {
			
			requestBody.put("type", "FCM");
			requestBody.put("value", token);
			requestBody.put("appInstanceId", getDeviceUuid());
		} catch (JSONException e) {
			Logs.error(logTag + "There was an issue constructing the device token registration json", e);
		}
		
		return requestBody.toString();		
	}
	
	/**
	 * Reads the installation ID or creates one. A failure is logged and an empty string is
	 * returned, so registration goes on.
	 */
	protected String getDeviceUuid() {
		try {
			return InstallationId.getOrCreateId(WFDimensions.getInstance());
		} catch (InstallationException e) {
			Logs.error(logTag + "There was an error reading the UUID", e);
			
			return "";
		}
	}
	
	protected DatabaseManager getSettings() {
		return DatabaseManager.getInstance();
	}

	protected String fetchFcmToken(String senderId) throws IOException {
		// Firebase's getToken blocks while it fetches the token, which is why this runs on a
		// background thread; it throws IOException when the fetch fails.
		return FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
	}

	protected StringRequest buildRegistrationRequest() throws ServerUrlException {
		return getClient().createWebResource(WFDimensions.getInstance(), 
				"/mobileapp/pushtoken", null, AuthMode.NONE);
	}

	protected ResourceFactory getClient() {
		return ResourceFactory.Companion.getInstance();
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// A null or empty sender ID skips registration and is only logged.
		if (senderId != null && senderId.length() > 0) {
			try {
				Logs.debug(logTag + "Retrieving device token for senderId=" + senderId);

				String token = fetchFcmToken(senderId);

				// A null token is not stored, and no server request is made.
				if (token == null) {

					Logs.warn(logTag + "The FCM push token came back null");

				} else {
					// The token is saved before the request is built, so it stays saved even if
					// registration fails later.
					getSettings().setFcmToken(token);

					Logs.debug(logTag + "Registering device token with WFD");
					
					StringRequest wfdResource = buildRegistrationRequest();
					
					// Built only after buildRegistrationRequest succeeds, so a ServerUrlException skips building
					// the body.
					String requestBody = buildRequestBody(token);
					wfdResource.post(new DeviceTokenRegistrationHandler(), new HashMap<String, String>(), requestBody);
				}

			} catch (IOException ioException) {

				Logs.error(logTag + "Request failed to get and register FCM token for sender: " + senderId, ioException);
			} catch (ServerUrlException serverUrlException) {

				Logs.error(logTag + "Failed to register device token to server.", serverUrlException);
			} catch (Exception e) {

				Logs.error(logTag + "Unexpected exception: ", e);
			}
		} else {
			Logs.info(logTag + "No sender id passed in.");
		}
	}
}
