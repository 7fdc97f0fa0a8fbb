/*
 * Parses a successful OAuth token reply and stores the tokens, or clears the stored tokens when
 * the reply can't be parsed or saved. On success it reads the access token, refresh token and
 * expiry, builds a token bean with an absolute expiry time, and saves it through the database
 * manager. A failed request is only logged and leaves storage alone. The saveTokens flag goes into
 * the bean unchanged.
 */
package com.pelviza.dimensions.enterprise.auth.tokens;

import android.content.Context;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth token exchange response parser.
 *
 */
public class SessionTokenResponseHandler implements HttpCallback<String> {
    private static final String TAG = "SessionAccessRefreshTokenHTTPResponseHandler::";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String EXPIRES_IN_KEY = "expiresInSeconds";

    private final boolean saveTokens;

    public SessionTokenResponseHandler(boolean saveTokens) {
        this.saveTokens = saveTokens;
    }

    /**
     * Whole seconds since the epoch, truncated. Like getTokenStore, it is protected, so a subclass
     * can override the clock or the store.
     */
    protected long currentTimeSeconds() {
        return (System.currentTimeMillis() / 1000);
    }

    protected DatabaseManager getTokenStore() {
        return DatabaseManager.getInstance();
    }

    @Override
    public void onFailure(long reqId, String responseString, int responseCode, Context caller,
                          String addlInfo) {
        Logs.error(TAG + "Request failed: {id:" + reqId + ", code:" + responseCode + ", response:" + responseString + "}");
    }

    @Override
    public void onFinish(long reqId, String errorResultStr, int responseCode, Context caller,
                         String addlInfo) {
        // not used

    }

    @Override
    public void onSuccess(long reqId, String responseString, int responseCode, Context caller,
                          String addlInfo) {
        // Only this path masks the reply in the log. onFailure logs the reply as it is.
        Logs.debug(TAG + "Request was successful: {id:" + reqId + ", code:" + responseCode + ", response:" + Logs.mask(responseString) + "}");

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // getString, getInt and getLong throw JSONException when a key is missing or has the
            // wrong type, which sends control to the first catch.
            String accessToken = jsonObject.getString(ACCESS_TOKEN_KEY);
            int accessExpirationSeconds = jsonObject.getInt(EXPIRES_IN_KEY);

            String refreshToken = jsonObject.getString(REFRESH_TOKEN_KEY);

            // The stored expiry is absolute: expiresInSeconds plus the time now. For example, 3600
            // read at time 1000 gives 4600.
            OAuthTokenBean tokenBean = new OAuthTokenBean(
                    accessToken, accessExpirationSeconds,
                    refreshToken, saveTokens,
                    jsonObject.getLong(EXPIRES_IN_KEY) + currentTimeSeconds());

            getTokenStore().saveOAuthTokens(tokenBean, null, null);
        } catch (JSONException e) {
            Logs.error(TAG + "Error parsing OAuth token response", e);
            // A failure here or in saving deletes any stored tokens, so no older tokens stay
            // behind after a reply that couldn't be stored.
            getTokenStore().deleteOAuthTokens(null, null);
        } catch (Exception ex) {
            Logs.error(TAG + "Error parsing and saving OAuth tokens", ex);
            getTokenStore().deleteOAuthTokens(null, null);
        }
    }

    @Override
    public void onCancel(long reqId, String errorResultStr, int responseCode, Context caller,
                         String addlInfo) {
        // not used

    }
}
