package com.pelviza.dimensions.enterprise.auth.extended;

import com.pelviza.dimensions.enterprise.auth.AuthCompletion;
import com.pelviza.dimensions.enterprise.auth.AuthListener;
import com.pelviza.dimensions.enterprise.logging.Logs;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The onFailure and onSuccess listener for Oauth Authentication
 */
public class ExtendedAuthHandler implements AuthListener {
    /**
     * Logging tag
     */
    private static final String TAG = "OAuthHandlerForExtendedAuth::";

    /**
     * the response call back context
     */
    private CallbackContext callbackContext;

    /**
     * the response JSON
     */
    private JSONObject result;

    /**
     * Constructor
     * @param callbackContext response call back context
     * @param result response JSON
     */
    public ExtendedAuthHandler(CallbackContext callbackContext, JSONObject result) {
        // result is stored, not copied. The handler writes into the caller's object and sends that
        // same object.
        this.callbackContext = callbackContext;
        this.result = result;
    }

    /**
     * Executes when OAuth login fails and sends false as the result value
     */
    @Override
    public void onFailure() {
        try {
            // The value is the string "false", not a JSON boolean.
            result.put("value", Boolean.toString(false));
        } catch (JSONException je) {
            // A JSON error is only logged. The result is still sent, so the callback always gets a
            // reply.
            Logs.error(TAG + "Error setting the plugin result value to false");
        }
        sendResult();
    }

    /**
     * Executes when OAuth login succeeds and sends true as the result value
     * @param oauthCompletion completion handler run before the result is sent
     */
    @Override
    public void onSuccess(AuthCompletion oauthCompletion) {
        // The completion runs first. If it throws, no result is sent.
        oauthCompletion.onComplete();
        try {
            result.put("value", Boolean.toString(true));
        } catch (JSONException je) {
            Logs.error(TAG + "Error setting the plugin result value to true");
        }
        sendResult();
    }

    /**
     * Sends result to callback context
     */
    protected void sendResult() {
        // Status is OK for both outcomes. Failure shows only as value "false".
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        callbackContext.sendPluginResult(pluginResult);
    }
}
