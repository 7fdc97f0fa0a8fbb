package com.pelviza.dimensions.enterprise.auth.tokens;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.auth.AuthenticationManager;
import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.logging.Logs;

/**
 * Handles authentication response data from the WFD server
 *
 */
public class AuthResponseHandler implements HttpCallback<String> {
    private static final String TAG = "AuthenticationHTTPResponseHandler::";

    protected AuthenticationManager getManager() {
        return manager;
    }

    private final AuthenticationManager manager;

    /**
     * maskResponse defaults to false, so a successful response is logged unmasked.
     */
    public AuthResponseHandler(@NonNull AuthenticationManager manager) {
        this.manager = manager;
        this.maskResponse = false;
    }

    public AuthResponseHandler(@NonNull AuthenticationManager manager, boolean maskResponse) {
        this.manager = manager;
        this.maskResponse = maskResponse;
    }


    /**
     * Affects logging only. The manager always receives the raw message.
     */
    private boolean maskResponse;

    /**
     * Logs a failed request and reports the failure to the authentication manager.
     *
     * @param reqId   request id, logged
     * @param message the response, logged and passed on
     * @param code    response code, logged
     * @param c       not used
     * @param baseUrl passed on to the authentication manager
     */
    @Override
    public void onFailure(long reqId, String message, int code, Context c, String baseUrl) {
        Logs.error(TAG + "Request failed: {id:" + reqId + ", code:" + code + ", response:" + message + "}");
        getManager().setResult(AuthenticationManager.AuthState.FAILURE, message, baseUrl);
    }

    @Override
    public void onFinish(long reqId, String message, int code, Context c, String baseUrl) {
        // not used
    }

    /**
     * Logs a successful request and reports the success to the authentication manager.
     *
     * @param reqId   request id, logged
     * @param message the auth result, logged (masked if requested) and passed on
     * @param code    response code, logged
     * @param c       not used
     * @param baseUrl passed on to the authentication manager
     */
    @Override
    public void onSuccess(long reqId, String message, int code, Context c, String baseUrl) {
        // With maskResponse set, only the log line is masked. setResult below still gets the
        // full message.
        Logs.debug(TAG + "Request was successful: {id:" + reqId + ", code:" + code + ", response:" + (maskResponse ? Logs.mask(message) : message) + "}");
        getManager().setResult(AuthenticationManager.AuthState.SUCCESS, message, baseUrl);
    }

    @Override
    public void onCancel(long reqId, String message, int code, Context c, String baseUrl) {
        // not used
    }
}
