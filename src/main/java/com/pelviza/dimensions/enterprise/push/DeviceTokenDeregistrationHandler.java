/*
 * Handles the server's reply to the DELETE request that FCMDeregistrationTask sends for the push
 * token. Only a successful reply clears the stored push token resource ID. A failure is only
 * logged, and finish and cancel do nothing.
 */
package com.pelviza.dimensions.enterprise.push;

import android.content.Context;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;

public class DeviceTokenDeregistrationHandler implements HttpCallback<String> {

	private static final String logTag = "DeviceTokenDeregistrationHTTPResponseHandler::";
	
	protected DatabaseManager getSettings() {
		return DatabaseManager.getInstance();
	}
	
	@Override
	public void onFailure(long id, String response, int httpCode, Context context, String baseUrl) {
		Logs.error(logTag + "Request failed: {id:" + id + ", code:" + httpCode + ", response:" + response + "}");
	}

	@Override
	public void onSuccess(long id, String response, int httpCode, Context context, String baseUrl) {
		Logs.debug(logTag + "Request was successful: {id:" + id + ", code:" + httpCode + ", response:" + response + "}");
		
		// Clearing the ID means a later deregistration run finds none and sends no request; after
		// a failure the ID stays, so that run can try again.
		getSettings().deleteDevicePushTokenResourceId();
	}

	@Override
	public void onFinish(long id, String response, int httpCode, Context context, String baseUrl) { }

	@Override
	public void onCancel(long id, String response, int httpCode, Context context, String baseUrl) { }

}
