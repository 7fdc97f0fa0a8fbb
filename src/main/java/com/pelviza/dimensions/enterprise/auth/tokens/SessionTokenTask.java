package com.pelviza.dimensions.enterprise.auth.tokens;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.auth2.AuthMode;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.StringRequest;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;

import java.util.HashMap;

/**
 * OAuth access and refresh token task.
 *
 */
public class SessionTokenTask implements Runnable {
    private static final String TAG = "SessionAccessRefreshTokenTask::";
    @NonNull
    private final OAuthCredentialBean credentials;
    private final boolean forceRefresh;
    @NonNull
    private final ResourceFactory manager;

    /**
     * Create instance of SessionTokenTask
     *
     * @param cachedCredentials credentials; if they are valid, the access and refresh tokens are requested
     * @param forceSessionRefresh flag passed on to the token response handler
     * @param manager app resource loader responsible for creating the URL host
     */
    public SessionTokenTask(@NonNull OAuthCredentialBean cachedCredentials,
           boolean forceSessionRefresh, @NonNull ResourceFactory manager) {
        this.credentials = cachedCredentials;
        this.forceRefresh = forceSessionRefresh;
        this.manager = manager;
    }

    /**
     * Creates a URL
     *
     * @return StringRequest to fetch oauth access tokens
     * @throws ServerUrlException something about the Uri was wrong
     */
    protected StringRequest buildTokenRequest() throws ServerUrlException {
        // The clientId is appended as is. For example, clientId "abc" gives
        // "/accessToken?clientId=abc".
        String query = "/accessToken";
        query += "?clientId=" + credentials.getClientId();
        // No authentication is attached to this request.
        return manager.createWebResource(WFDimensions.getInstance(), query, null, AuthMode.NONE);
    }

    @Override
    public void run() {
        // Lowers the priority of the thread running this task, so start it on its own thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // With invalid credentials no request is sent and only an info line is logged.
        if (credentials.isValid()) {
            try {
                Logs.debug(TAG + "Requesting access and refresh tokens.");
                StringRequest req = buildTokenRequest();
                // Sent with no extra headers. forceRefresh decides whether the handler's token
                // bean is marked saveTokens.
                req.get(new SessionTokenResponseHandler(forceRefresh), new HashMap<String, String>());
            } catch (ServerUrlException uex) {
                // Failures are only logged. The caller is not notified and nothing retries.
                Logs.error(TAG + "Failed to request WFD server.", uex);
            } catch (Exception ex) {
                Logs.error(TAG + "Unexpected exception: ", ex);
            }
        } else {
            Logs.info(TAG + "OAuth not allowed for current user.");
        }
    }
}
