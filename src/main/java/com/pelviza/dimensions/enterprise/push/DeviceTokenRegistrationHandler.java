/*
 * Handles the server's reply to the push token POST that FCMRegistrationTask sends, keeping the
 * stored resource ID in step with the result. A success stores the ID parsed from the reply. A
 * failed request or a parse error deletes it, so after a failed attempt there is no ID for
 * FCMDeregistrationTask to send.
 */
package com.pelviza.dimensions.enterprise.push;

import android.content.Context;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.Logs;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTokenRegistrationHandler implements HttpCallback<String> {

	private static final String logTag = "DeviceTokenRegistrationHTTPResponseHandler::";
	
	protected DatabaseManager getSettings() {
		return DatabaseManager.getInstance();
	}
	
	@Override
	public void onFailure(long id, String response, int httpCode, Context context, String baseUrl) {
		Logs.error(logTag + "Request failed: {id:" + id + ", code:" + httpCode + ", response:" + response + "}");
		
		// With the ID deleted, FCMDeregistrationTask finds nothing stored and skips its DELETE
		// request.
		getSettings().deleteDevicePushTokenResourceId();
	}

	@Override
	public void onSuccess(long id, String response, int httpCode, Context context, String baseUrl) {
		
		Logs.debug(logTag + "Request was successful: {id:" + id + ", code:" + httpCode + ", response:" + response + "}");

		try {
			// Expects a body shaped like {"tokenRegistration":{"resourceId":"..."}}; a missing key
			// or a value of the wrong kind makes getJSONObject or getString throw JSONException.
			JSONObject responseJsonObj = new JSONObject(response);
			JSONObject tokenRegistrationJsonObj = responseJsonObj.getJSONObject("tokenRegistration");

			String resourceId = tokenRegistrationJsonObj.getString("resourceId");
			getSettings().setDevicePushTokenResourceId(resourceId);

		} catch (JSONException e) {
			Logs.error(logTag + "Error parsing token registration response for resource ID", e);
			getSettings().deleteDevicePushTokenResourceId();
		} catch (Exception e) {
			Logs.error(logTag + "Error parsing and saving device token resource ID", e);
			getSettings().deleteDevicePushTokenResourceId();
		}
	}

	@Override
	public void onFinish(long id, String response, int httpCode, Context context, String baseUrl) { }

	@Override
	public void onCancel(long id, String response, int httpCode, Context context, String baseUrl) { }

}
