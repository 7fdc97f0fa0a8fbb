/*
 * Runs sign-in and sign-out against a server as a series of asynchronous HTTP calls, made to run
 * one after another on the calling thread. Each of logout, authenticate and oidcAuthenticate takes
 * the object monitor and stateLock and resets the shared fields. For each step it then sets state
 * to UNKNOWN, sends a request with an AuthResponseHandler bound to this manager, and blocks in
 * waitForResult until a setResult call changes state; the next step is chosen from that state and
 * from responseBody. A request method that cannot build or send its request sets NO_OAUTH itself,
 * so the wait ends at once. Listener callbacks run on the blocked thread while both locks are
 * still held.
 */
package com.pelviza.dimensions.enterprise.auth;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.auth.tokens.AuthResponseHandler;
import com.pelviza.dimensions.enterprise.auth2.AuthMode;
import com.pelviza.dimensions.enterprise.auth2.HttpUtils;
import com.pelviza.dimensions.enterprise.auth2.ServerUrlException;
import com.pelviza.dimensions.enterprise.auth2.StringRequest;
import com.pelviza.dimensions.enterprise.config.EmmConfig;
import com.pelviza.dimensions.enterprise.database.AutomationHelper;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;
import com.pelviza.dimensions.enterprise.installation.InstallationException;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.logging.ServiceLocator;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.util.DateFormatter;
import com.pelviza.dimensions.enterprise.util.SecureHeaderGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationManager {

    /**
     * State of the step in flight. UNKNOWN means a request is pending and waitForResult keeps
     * blocking; SUCCESS or FAILURE come through setResult; this class's request methods set
     * NO_OAUTH when they lack tokens or credentials or cannot build or send their request.
     */
    public enum AuthState {
        UNKNOWN,
        SUCCESS,
        FAILURE,
        NO_OAUTH
    }

    /**
     * Sent as a request header, not a query parameter, by requestOidcAuthentication, together with
     * APP_KEY_PARAM.
     */
    public static final String AUTH_CODE_PARAM = "authcode";
    public static final String APP_KEY_PARAM = "appKey";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String OAUTH_PROVIDER_HEADER = "X-OAuth-Provider";
    public static final String DIMENSIONS_PROVIDER = "Dimensions";
    /**
     * ACCESS_TOKEN_KEY and EXPIRES_IN_KEY must be present in the refresh response or
     * parseAndSaveTokens fails; REFRESH_TOKEN_KEY is optional there, and refreshOAuthTokens also
     * uses it as the grant_type value.
     */
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String REFRESH_TOKEN_KEY = "refresh_token";
    public static final String EXPIRES_IN_KEY = "expires_in";
    /**
     * Form fields of the refresh request built in refreshOAuthTokens.
     */
    public static final String CLIENT_ID_KEY = "client_id";
    public static final String CLIENT_SECRET_KEY = "client_secret";
    public static final String GRANT_TYPE_KEY = "grant_type";

    private static final String LOG_PREFIX = "AuthenticationMgr::";
    private static final String UNEXPECTED_EXCEPTION_MSG = "Unexpected exception: ";
    private static final String CURRENT_THREAD_MSG = "Current thread is ";
    private static final String MAIN_THREAD_MSG = "Currently executing on main (UI) thread";
    private static final String SUBMITTING_ACTION_MSG = "Attempting to submit action...";
    private static final String AUTH_FAILED_MSG = "Auth failed";


    /**
     * Guards state, responseBody and serverUrl between the thread running a sequence and the
     * callback threads that call setResult. Condition.await releases every hold of this reentrant
     * lock, so callbacks can still get in while the sequence thread holds it twice, as it does
     * inside logoutLocked.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final Condition stateChanged = stateLock.newCondition();

    /**
     * Result of the last step. A step resets it to UNKNOWN before sending, and waitForResult
     * returns once it is anything else.
     */
    private AuthState state = AuthState.UNKNOWN;
    /**
     * Body of the last response passed to setResult. hasCsrfToken, saveCsrfToken and
     * parseAndSaveTokens parse it, so each must run before the next step replaces it;
     * clearSessionCookies sets it to null.
     */
    private String responseBody = "";
    /**
     * Url handed over by the last setResult. buildOpenAmLogoutRequest builds its path from it, so
     * the session logout uses whatever url came with the sso/loggedout result.
     */
    private String serverUrl = "";
    /**
     * Set true just before each wait and false after most of them; the entry points also set it
     * true in their finally blocks, so it is left true when they return.
     */
    protected boolean awaitingResult = false;
    /**
     * Source of every request, the cookie store and the secure header generator.
     */
    @NonNull
    private final ResourceFactory client;

    public AuthenticationManager(@NonNull ResourceFactory client) {
        this.client = client;
    }

    /**
     * Runs the logout sequence (user logout, sso/loggedout, openAM logout, clearing session cookies).
     *
     * Blocks until every step has reported a result, so it should be called from a worker thread.
     */
    private synchronized void logoutLocked(String openAmServerUrl) throws InterruptedException {
        // This is a second hold when called from logout or authenticate, which already hold the
        // lock. The matching unlock in the finally block releases only this hold, whatever happens.
        stateLock.lock();
        try {
            String localPreText = LOG_PREFIX + Thread.currentThread().getName() + "::";
            Logs.debug(localPreText + "Current thread lock hold count during logout: " + stateLock.getHoldCount());

            Logs.info(localPreText + "Attempting to logout...");
            // Each stage sends one request and waits, and a later stage runs only if the one
            // before ended SUCCESS. A FAILURE or NO_OAUTH from /user/logout therefore skips both
            // sso/loggedout and the session logout.
            state = AuthState.UNKNOWN;
            requestLogout(openAmServerUrl);
            awaitingResult = true;
            waitForResult();
            awaitingResult = false;
            if (state == AuthState.SUCCESS) {
                Logs.info(localPreText + "Attempting to call sso/loggedout...");
                state = AuthState.UNKNOWN;
                requestSsoLogout(openAmServerUrl);
                awaitingResult = true;
                waitForResult();
                awaitingResult = false;
            }
            // This stage builds its path from the serverUrl field, which the sso/loggedout result
            // set through setResult.
            if (state == AuthState.SUCCESS) {
                Logs.info(localPreText + "Attempting to call openAM directly...");
                state = AuthState.UNKNOWN;
                requestOpenAmLogout(openAmServerUrl);
                awaitingResult = true;
                waitForResult();
            }

            // Cookie clearing overwrites state with its own SUCCESS or FAILURE, so the logout
            // outcome is saved here and restored after. Example: /user/logout gives FAILURE, the
            // other calls are skipped, the cookies still clear and report SUCCESS, and state goes
            // back to FAILURE for the caller to read.
            AuthState guardedState = state;

            state = AuthState.UNKNOWN;
            clearSessionCookies();
            awaitingResult = true;
            waitForResult();
            state = guardedState;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Used to validate that OIDC information has been provided and is not empty
     */
    private void validateOidcParams(String serverUrl, String authCode, String appKey) throws OAuthException {
        // Null and empty count the same. Any one missing value throws OAuthException, which
        // oidcAuthenticate turns into onFailure before any cookie is cleared.
        boolean hasServerUrl = !(serverUrl == null || serverUrl.isEmpty());
        boolean hasAuthCode = !(authCode == null || authCode.isEmpty());
        boolean hasAppKey = !(appKey == null || appKey.isEmpty());

        if (!(hasServerUrl && hasAuthCode && hasAppKey)) {
            throw new OAuthException("Some or all information for OIDC authentication are missing.");
        }
    }

    /**
     * Strips the "?..." from a given url string
     */
    private String stripQuery(String gotoUrl) {
        String result = gotoUrl != null ? gotoUrl : "";

        int index = result.indexOf('?');
        if (index > 0) {
            result = result.substring(0,index);
        }

        return result;
    }

    /**
     * The singleton lookups and factories are reached through protected methods, so a subclass can
     * replace each of them.
     */
    private HttpUtils getHttpUtils() {
        return HttpUtils.getInstance();
    }

    protected StringRequest buildConnectRequest(String serverUrl) throws ServerUrlException {
        String formPath = serverUrl;
        if (formPath.endsWith("/")) {
            formPath = formPath.substring(0, formPath.length() - 1);
        }
        formPath = formPath + "/api/v1/auth/connect";
        return client.createWebResource(WFDimensions.getInstance(), formPath, null, AuthMode.NONE);
    }

    /**
     * Builds the openAM session logout request, trimming a trailing slash from the saved server url first.
     */
    protected StringRequest buildOpenAmLogoutRequest(String openAmUrl) throws ServerUrlException {
        // Writes the trimmed value back to the field, so later reads see it without the slash. The
        // openAmUrl argument goes to the third parameter and is not used for the path.
        if((this.serverUrl != null) && (this.serverUrl.endsWith("/"))) {
            this.serverUrl = this.serverUrl.substring(0, this.serverUrl.length() - 1);
        }
        return client.createWebResource(WFDimensions.getInstance(), this.serverUrl + "/authn/json/sessions?_action=logout", openAmUrl, AuthMode.NONE);
    }

    /**
     * Uses the same relative path with whichever server url is given: logout passes null here, and
     * authenticate passes its own server url.
     */
    protected StringRequest buildSsoLoggedOutRequest(String serverUrl) throws ServerUrlException {
        return client.createWebResource(WFDimensions.getInstance(), "/sso/loggedout", serverUrl, AuthMode.NONE);
    }

    /**
     * Provides a SecureHeaderGenerator
     *
     * @return SecureHeaderGenerator
     */
    protected SecureHeaderGenerator getSecureHeaderManager () {
        // Asks the client for a generator on each call. authenticate clears the store through one
        // instance, and applySecureHeader generates through another.
        return client.createSecureHeader(ServiceLocator.getLogger(), "UKGDimensions");
    }

    /**
     * Requested by authenticate only after a successful login when shouldSsoPortal is set.
     */
    protected StringRequest buildSsoPortalRequest(String serverUrl) throws ServerUrlException {
        return client.createWebResource(WFDimensions.getInstance(), "/sso/portal", serverUrl, AuthMode.NONE);
    }

    /**
     * Logs out of the current session, if there is one, and reports the result to the listener.
     *
     * Blocks until the logout has finished, so it should be called from a worker thread.
     */
    public synchronized void logout(AuthListener listener) {

        // Taken before the try, so the finally unlock always pairs with it. The synchronized
        // modifier keeps the other synchronized entry points of this object out even while this
        // thread waits on the condition, because await releases only stateLock.
        stateLock.lock();

        // Clears what an earlier sequence left, so no stale state, body or url feeds this one.
        awaitingResult = false;
        state = AuthState.UNKNOWN;
        responseBody = "";
        serverUrl = "";

        String localPreText = LOG_PREFIX + Thread.currentThread().getName() + "::";
        Logs.info(localPreText + CURRENT_THREAD_MSG + Thread.currentThread().getName());
        // Only logged. The call still goes on, and if it is made on the main thread it blocks that
        // thread.
        if (getMainThread() == Thread.currentThread()) {
            Logs.error(localPreText + MAIN_THREAD_MSG);
        }
        Logs.debug(localPreText + "Current thread lock hold count from pre-logout: " + stateLock.getHoldCount());

        try {
            // A null full session url means there is no session to end, so the listener gets
            // success without any request.
            if (getSessionStore().getSessionInfo().getFullSessionUrl() != null) {
                Logs.info(localPreText + "Attempting to ping capabilities to check if there's already a session...");
                state = AuthState.UNKNOWN;
                requestCsrfToken(null);
                awaitingResult = true;
                waitForResult();
                awaitingResult = false;

                // A SUCCESS reply with a csrf key is taken as a live session. A failed ping, or a
                // body without that key, counts as no session and still reports success.
                if (state == AuthState.SUCCESS && hasCsrfToken()) {
                    // Passed null, so the user and sso logout requests get a null server url, and
                    // the session logout uses the url from the sso/loggedout result.
                    logoutLocked(null);

                    if (state == AuthState.SUCCESS) {
                        Logs.info(localPreText + SUBMITTING_ACTION_MSG);
                        listener.onSuccess(new NoOpCompletion());
                    } else {
                        Logs.info(localPreText + "Logout failed");
                        listener.onFailure();
                    }
                } else {
                    Logs.info(localPreText + "No valid session, no logout needed.");
                    listener.onSuccess(new NoOpCompletion());
                }
            } else {
                Logs.info(localPreText + "No valid session, no logout needed.");
                listener.onSuccess(new NoOpCompletion());
            }

        } catch (Exception e) {
            // Covers InterruptedException from the waits as well as runtime failures; every such
            // case reaches the listener as onFailure.
            Logs.error(localPreText + UNEXPECTED_EXCEPTION_MSG, e);
            Logs.info(localPreText + "Logout failed");
            listener.onFailure();
        } finally {
            // The unlock releases the hold taken at entry; logoutLocked releases its own hold
            // itself.
            awaitingResult = true;
            stateLock.unlock();
            Logs.debug(localPreText + "Current thread lock hold count from post-logout: " + stateLock.getHoldCount());
        }
    }

    /**
     * Reads responseBody from the refresh step, so it must run straight after that step succeeds.
     * The old refresh token is kept when the response has none, and the OIDC flag is copied.
     * expires_in is read once as int and once as long. The long plus the current time in seconds
     * gives the expiry: expires_in 3600 at 1,000,000 s gives 1,003,600.
     */
    protected OAuthTokenBean parseAndSaveTokens(@Nullable String serverUrl, @Nullable String username, @NonNull OAuthTokenBean authTokens) {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);

            String newAccessToken = jsonObject.getString(ACCESS_TOKEN_KEY);
            String newRefreshToken = jsonObject.has(REFRESH_TOKEN_KEY) ? jsonObject.getString(REFRESH_TOKEN_KEY) : authTokens.getRefreshToken();

            int newExpiresInSeconds = jsonObject.getInt(EXPIRES_IN_KEY);
            long newExpirationDateInSeconds = jsonObject.getLong(EXPIRES_IN_KEY) + (System.currentTimeMillis() / 1000);

            OAuthTokenBean newAuthTokens = new OAuthTokenBean(newAccessToken, newExpiresInSeconds, newRefreshToken, authTokens.isOidcFlag(), newExpirationDateInSeconds);
            getSessionStore().saveOAuthTokens(newAuthTokens, serverUrl, username);

            return newAuthTokens;
        } catch (JSONException ex) {
            // Any parse or save failure deletes the stored tokens for this server and user and
            // returns an empty bean, which authenticate then passes to validateOAuthCredentials.
            Logs.error(LOG_PREFIX + "Error parsing OAuth token response", ex);
            getSessionStore().deleteOAuthTokens(serverUrl, username);
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + "Error parsing and saving OAuth tokens", ex);
            getSessionStore().deleteOAuthTokens(serverUrl, username);
        }

        return new OAuthTokenBean();
    }

    /**
     * Parses the capabilities response now in responseBody. An empty csrf value is not stored, and
     * a missing key or bad JSON is only logged, so any earlier CSRF_TOKEN stays in place.
     */
    protected void saveCsrfToken() {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            String csrfToken = jsonObject.getString("csrf");
            if (!csrfToken.isEmpty()) {
                Logs.info(LOG_PREFIX + "Saving CSRF token");
                getSessionStore().setValue("CSRF_TOKEN", csrfToken);
            }
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + "Error parsing CSRF token response", ex);
        }
    }

    /**
     * Takes only stateLock, not the object monitor held by the synchronized entry points, so it
     * can run while one of them waits. signalAll wakes the waiter, which checks state again;
     * passing UNKNOWN leaves the waiter blocked.
     */
    public void setResult(AuthState state, String responseBody, String openAmUrl) {
        stateLock.lock();
        this.state = state;
        this.responseBody = responseBody;
        this.serverUrl = openAmUrl;
        stateChanged.signalAll();
        stateLock.unlock();
    }

    /**
     * Checks only that the csrf key exists, whatever its value. A body that cannot be parsed,
     * including the null left by clearSessionCookies, gives false.
     */
    protected boolean hasCsrfToken() {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            return jsonObject.has("csrf");
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + "Issue parsing capabilities response", ex);
            return false;
        }
    }

    /**
     * Checks the tokens' isRefreshable and the credentials' isValid together. authenticate calls
     * it before any request and again on the refreshed tokens.
     */
    protected void validateOAuthCredentials(OAuthBean oauthInfo) throws OAuthException {
        OAuthTokenBean tokens = oauthInfo.getTokens();
        OAuthCredentialBean server = oauthInfo.getCredentials();

        if (!(tokens.isRefreshable() && server.isValid())) {
            throw new OAuthException("Some or all OAuth credentials are missing.");
        }
    }

    /**
     * Authenticates with the saved OAuth tokens, refreshing them when needed, and submits the action on success.
     * When shouldLock is set, waits for the submitted action to finish and then logs out again.
     */
    public synchronized void authenticate(@Nullable String serverUrl, @Nullable String username,
                                          @NonNull AuthListener listener, boolean shouldLock,
                                          boolean shouldRefreshCsrf, boolean shouldSsoPortal) {
        // As in logout, the lock is taken before the try and released in the finally; the waits
        // inside release it for the time being so setResult can run.
        stateLock.lock();

        awaitingResult = false;
        state = AuthState.UNKNOWN;
        responseBody = "";
        this.serverUrl = "";

        String localPreText = LOG_PREFIX + Thread.currentThread().getName() + "::";
        Logs.info(localPreText + CURRENT_THREAD_MSG + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            Logs.error(localPreText + MAIN_THREAD_MSG);
        }

        // Tokens are looked up per server and user, credentials per server. The server record
        // supplies the full session url and whether the secure header is allowed.
        OAuthTokenBean tokens = getSessionStore().getOAuthTokens(serverUrl, username);
        OAuthCredentialBean server = getSessionStore().getServerCredentials(serverUrl);
        OAuthBean oauthInfo = new OAuthBean(server, tokens);
        SyncRecord syncServerRecord = getSessionStore().getServerByRealm(serverUrl);
        // The full session url is cut at its query and URL-encoded, then sent as the goto parameter of the
        // OAuth login.
        String gotoQueryParam = stripQuery(syncServerRecord.getFullSessionUrl());
        Logs.debug(localPreText + "Server url to encode for a goto query parameter: " + gotoQueryParam);

        gotoQueryParam = getHttpUtils().urlEncode(gotoQueryParam);
        Logs.debug(localPreText + "Encoded server url for a goto query parameter: " + gotoQueryParam);

        // The same generator clears the store before login and again after a locked action.
        SecureHeaderGenerator manager = getSecureHeaderManager();

        try {
            // Throws OAuthException before any request when the credentials are incomplete; the
            // matching catch below reports onFailure.
            validateOAuthCredentials(oauthInfo);

            Logs.info(localPreText + "Attempting to ping capabilities to check if there's already a session...");
            state = AuthState.UNKNOWN;
            requestCsrfToken(serverUrl);
            awaitingResult = true;
            waitForResult();
            awaitingResult = false;
            // A SUCCESS reply that carries a csrf key means a session is already open, so the
            // whole login block is skipped and the action is submitted directly. A FAILURE or
            // NO_OAUTH ping also skips the block and ends in onFailure.
            if (state == AuthState.SUCCESS && !hasCsrfToken()) {

                state = AuthState.UNKNOWN;

                Logs.debug(localPreText + "Clearing saved secure app header");
                // The saved header and the cookies are cleared so the login starts without the
                // earlier session. The cookie step's own result is not checked, and login goes
                // ahead either way.
                manager.clearStore();
                clearSessionCookies();
                awaitingResult = true;
                waitForResult();
                awaitingResult = false;

                DateFormatter formatter = new DateFormatter();
                Logs.debug(localPreText + "Access token expiration date: " + formatter.formatLocal((tokens.getExpirationDateInSeconds() * 1000L), false) + ", Current date: " + formatter.formatLocal(System.currentTimeMillis(), false));

                // An expired token skips the login call and sets FAILURE directly, which sends the
                // flow into the refresh below.
                if (!tokens.isExpired()) {
                    Logs.info(localPreText + "Access token still valid, attempting to authenticate...");
                    state = AuthState.UNKNOWN;
                    authenticateWithOAuth(serverUrl, oauthInfo, gotoQueryParam);
                    awaitingResult = true;
                    waitForResult();
                    awaitingResult = false;
                } else {
                    state = AuthState.FAILURE;
                    Logs.info(localPreText + "Access token expired, did not try to authenticate");
                }

                // Only FAILURE triggers a refresh. NO_OAUTH, set when the login request could not
                // be built or the token or credentials were missing, skips it and ends in
                // onFailure.
                if (state == AuthState.FAILURE) {
                    Logs.info(localPreText + "Auth failed, attempting to refresh...");
                    state = AuthState.UNKNOWN;
                    refreshOAuthTokens(serverUrl, server, tokens);
                    awaitingResult = true;
                    waitForResult();
                    awaitingResult = false;

                    if (state == AuthState.SUCCESS) {
                        Logs.info(localPreText + "Saving new auth tokens");
                        // Must run before any further request, since it reads the refresh response
                        // from responseBody. If parsing failed, the empty bean goes through
                        // validateOAuthCredentials, and an OAuthException there ends in onFailure.
                        tokens = parseAndSaveTokens(serverUrl, username, tokens);
                        oauthInfo = new OAuthBean(server, tokens);
                        validateOAuthCredentials(oauthInfo);
                        Logs.info(localPreText + "Attempting to authenticate again...");
                        state = AuthState.UNKNOWN;
                        authenticateWithOAuth(serverUrl, oauthInfo, gotoQueryParam);
                        awaitingResult = true;
                        waitForResult();
                        awaitingResult = false;
                    }
                }

                Logs.debug(localPreText + "Current state: " + state + ", is header allowed = " + syncServerRecord.isSecureAppHeaderAllowed());

                // The secure header is generated only for servers that allow it, and only when a
                // follow-up request below will be sent. It runs before sso/portal and the CSRF
                // refresh.
                if (state == AuthState.SUCCESS && syncServerRecord.isSecureAppHeaderAllowed() && (shouldSsoPortal || shouldRefreshCsrf)) {

                    applySecureHeader(syncServerRecord);

                }

                if (state == AuthState.SUCCESS) {
                    if (shouldSsoPortal) {
                        Logs.info(localPreText + "Attempting to login to sso/portal...");
                        state = AuthState.UNKNOWN;
                        requestSsoPortal(serverUrl);
                        awaitingResult = true;
                        waitForResult();
                        awaitingResult = false;
                    }
                }

                // A second capabilities call after login. Its response is what saveCsrfToken
                // reads, so saving runs only on SUCCESS and before any other request.
                if (state == AuthState.SUCCESS && shouldRefreshCsrf) {
                    Logs.info(localPreText + "Attempting to refresh CSRF token...");
                    state = AuthState.UNKNOWN;
                    requestCsrfToken(serverUrl);
                    awaitingResult = true;
                    waitForResult();
                    awaitingResult = false;

                    if (state == AuthState.SUCCESS) {
                        saveCsrfToken();
                    }
                }
            }

            // State is set to UNKNOWN before the hand-off. With shouldLock, the wait below then
            // blocks until a setResult reports the action's own result, and this manager is passed
            // to PostOAuthActionHandler. Without shouldLock, state stays UNKNOWN, so the failure
            // check below does not fire.
            if (state == AuthState.SUCCESS) {
                Logs.info(localPreText + SUBMITTING_ACTION_MSG);
                state = AuthState.UNKNOWN;
                listener.onSuccess(shouldLock ? new PostOAuthActionHandler(this) : new NoOpCompletion());
                awaitingResult = true;
            }

            // Runs even when login failed: state is then FAILURE or NO_OAUTH, the wait returns at
            // once, and the logout still happens. The saved result is needed because logoutLocked
            // overwrites state, and restoring it lets the check below report the action's outcome.
            if (shouldLock) {

                // Wait for the listener to complete
                waitForResult();
                awaitingResult = false;

                // Save the last state
                AuthState guardedLastState = state;

                Logs.debug(localPreText + "Clearing saved secure app header");
                manager.clearStore();
                getSessionStore().clearValue("SECURE_HEADER_ALLOWED_FOR_SESSION_SERVER");

                // Log out of the session that was opened for the action
                Logs.debug(localPreText + "Current thread lock hold count from pre-logout: " + stateLock.getHoldCount());
                // Takes and releases its own second hold on stateLock, so the count logged after
                // should match the one logged before.
                logoutLocked(serverUrl);
                Logs.debug(localPreText + "Current thread lock hold count from post-logout: " + stateLock.getHoldCount());

                state = guardedLastState;
            }
            // NO_OAUTH (a request that could not be built or sent) fails too, so every outcome answers.
            if (state == AuthState.FAILURE || state == AuthState.NO_OAUTH) {
                Logs.info(localPreText + AUTH_FAILED_MSG);
                listener.onFailure();
            }
        } catch (OAuthException ex) {
            Logs.error(localPreText + "Auth aborted: ", ex);
            listener.onFailure();
        } catch (Exception ex) {
            // InterruptedException from any wait lands here and is reported as a failure.
            Logs.error(localPreText + UNEXPECTED_EXCEPTION_MSG, ex);
            Logs.info(localPreText + AUTH_FAILED_MSG);
            listener.onFailure();
        } finally {
            // Runs on every path and releases the hold taken at entry exactly once.
            awaitingResult = true;
            stateLock.unlock();
            Logs.debug(localPreText + "Current thread lock hold count from post-authentication: " + stateLock.getHoldCount());
        }
    }

    /**
     * Reads oidcServerUrl, oidcToken and oidcAppKey from the JSON string, clears the cookies, then
     * sends the connect request with the code and key as headers. Success goes to the listener
     * only when that request ends SUCCESS; a missing JSON key, an empty value or any other
     * exception becomes onFailure. Like the other entry points, it holds the monitor and stateLock
     * throughout and releases the lock only inside waitForResult.
     */
    public synchronized void oidcAuthenticate(String oidcTokenData, AuthListener listener) {

        stateLock.lock();

        awaitingResult = false;
        state = AuthState.UNKNOWN;
        responseBody = "";
        serverUrl = "";

        String localPreText = LOG_PREFIX + Thread.currentThread().getName() + "::";
        Logs.info(localPreText + CURRENT_THREAD_MSG + Thread.currentThread().getName());
        if (getMainThread() == Thread.currentThread()) {
            Logs.error(localPreText + MAIN_THREAD_MSG);
        }

        try {
            JSONObject json = new JSONObject(oidcTokenData);
            String oidcServerUrl = json.getString("oidcServerUrl");
            String oidcAuthCode = json.getString("oidcToken");
            String oidcAppKey = json.getString("oidcAppKey");

            validateOidcParams(oidcServerUrl, oidcAuthCode, oidcAppKey);
            state = AuthState.UNKNOWN;
            // The cookie result is not checked; the connect request is sent either way.
            clearSessionCookies();
            awaitingResult = true;
            waitForResult();
            awaitingResult = false;

            Logs.info(localPreText + "Attempting to ping deeplink OIDC API...");
            state = AuthState.UNKNOWN;
            requestOidcAuthentication(oidcServerUrl, oidcAuthCode, oidcAppKey);
            awaitingResult = true;
            waitForResult();
            awaitingResult = false;

            // Any state other than SUCCESS, including NO_OAUTH from a request that could not be
            // built, is reported as a failure.
            if (state == AuthState.SUCCESS) {
                Logs.info(localPreText + SUBMITTING_ACTION_MSG);
                listener.onSuccess(new NoOpCompletion());
            } else {
                Logs.info(localPreText + "OIDC authentication failed");
                listener.onFailure();
            }
        } catch (JSONException ex) {
            Logs.error(localPreText + "Issue reading OIDC parameters, cannot attempt OIDC auth", ex);
            listener.onFailure();
        } catch (OAuthException ex) {
            Logs.error(localPreText + "Missing needed information for OIDC auth, auth aborted: ", ex);
            listener.onFailure();
        } catch (Exception ex) {
            Logs.error(localPreText + UNEXPECTED_EXCEPTION_MSG, ex);
            Logs.info(localPreText + AUTH_FAILED_MSG);
            listener.onFailure();
        } finally {
            awaitingResult = true;
            stateLock.unlock();
            Logs.debug(localPreText + "Current thread lock hold count from post-OIDC: " + stateLock.getHoldCount());
        }

    }


    /**
     * Must be called with stateLock held, after the step's request was sent under that lock. A
     * setResult from another thread blocks on the lock until await releases it, so no result is
     * lost between sending and waiting, and the loop absorbs spurious wakeups. If the request
     * method already set NO_OAUTH, it returns without waiting. There is no timeout: the caller
     * stays blocked until some setResult gives a state other than UNKNOWN.
     */
    protected void waitForResult() throws InterruptedException {
        while(state == AuthState.UNKNOWN) {
            stateChanged.await();
        }
    }

    /**
     * Removes the cookies on a fresh HandlerThread and reports through setResult, so callers
     * follow it with waitForResult just like a network step. The callback reports SUCCESS whether
     * or not any cookie was removed, and flushes the store only when its value is true; only a
     * failed post reports FAILURE. Either report also sets responseBody and serverUrl to null.
     */
    protected void clearSessionCookies() {
        Logs.info("AuthenticationMgr::Clearing session cookies");
        Logs.debug("AuthenticationMgr::Creating handler thread: ClearSessionCookiesThread");
        HandlerThread clearSessionCookiesThread = createHandlerThread("ClearSessionCookiesThread");
        clearSessionCookiesThread.start();
        // getLooper blocks until the started thread has made its looper, which is why start comes
        // first.
        Handler handler = createHandler(clearSessionCookiesThread.getLooper());
        boolean posted = handler.post(() -> {
            client.getCookieStore().removeSessionCookies(it -> {
                String tag = "AuthenticationMgr::" + Thread.currentThread().getName() + "::";
                if (Boolean.TRUE.equals(it)) {
                    Logs.debug(tag + "Session cookies were cleared, flushing");
                    client.getCookieStore().flush();
                }
                Logs.debug(tag + "Signaling end of clearing cookies");
                setResult(AuthState.SUCCESS, null, null);
                Logs.debug(tag + "Quitting handler thread");
                // Each call starts its own thread; quitSafely ends it after the callback, or at
                // once when the post failed.
                clearSessionCookiesThread.quitSafely();
                return Unit.INSTANCE;
            });
        });
        if (!posted) {
            Logs.error("AuthenticationMgr::Session cookie runnable was not able to be placed in the looper's message queue. No cookies were cleared");
            setResult(AuthState.FAILURE, null, null);
            Logs.debug("AuthenticationMgr::Quitting handler thread");
            clearSessionCookiesThread.quitSafely();
        }
    }

    /**
     * Sends nothing and sets NO_OAUTH when the access token is null or empty or the credentials
     * are invalid. The caller's wait then returns at once, and since refresh runs only on FAILURE,
     * no refresh follows. Otherwise it posts an empty body with the app key, the access token as
     * Authorization, and the provider header.
     */
    protected void authenticateWithOAuth(@Nullable String serverUrl, @NonNull OAuthBean oauthBean, @Nullable String gotoParameter) {

        OAuthCredentialBean oauthSettings = oauthBean.getCredentials();

        OAuthTokenBean oauthTokens = oauthBean.getTokens();

        if (oauthTokens.getAccessToken() != null && oauthTokens.getAccessToken().length() > 0 && oauthSettings.isValid()) {
            try {
                Logs.debug(LOG_PREFIX + "Authenticating...");
                StringRequest request = buildOAuthLoginRequest(serverUrl, gotoParameter);
                Map<String, String> headers = new HashMap<>();
                headers.put(APP_KEY_PARAM, oauthSettings.getAppKey());
                headers.put(AUTHORIZATION_HEADER, oauthTokens.getAccessToken());
                headers.put(OAUTH_PROVIDER_HEADER, DIMENSIONS_PROVIDER);

                // The response comes back through an AuthResponseHandler given this manager.
                request.post(new AuthResponseHandler(this), headers, "");
            } catch (ServerUrlException ex) {
                Logs.error(LOG_PREFIX + "Failed to authenticate", ex);
                state = AuthState.NO_OAUTH;
            } catch (Exception ex) {
                Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
                state = AuthState.NO_OAUTH;
            }
        } else {
            Logs.info(LOG_PREFIX + "OAuth not allowed, either no OAuth tokens are saved, or no server credentials were retrieved.");
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Sends a GET to /mobileapp/capabilities with no headers; hasCsrfToken and saveCsrfToken
     * inspect the reported body. A build or send error sets NO_OAUTH directly, without a signal,
     * because the same thread waits next.
     */
    protected void requestCsrfToken(String serverUrl) {
        try {
            Logs.debug(LOG_PREFIX + "Requesting new CSRF token");

            StringRequest request = buildCapabilitiesRequest(serverUrl);
            Map<String, String> map = new HashMap<>();

            request.get(new AuthResponseHandler(this), map);
        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to retrieve new CSRF token", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * A single GET with no headers. Any exception sets NO_OAUTH, so logoutLocked stops before its
     * later stages.
     */
    protected void requestLogout(String openAmUrl) {
        try {
            Logs.debug(LOG_PREFIX + "Requesting logout.");

            StringRequest request = buildUserLogoutRequest(openAmUrl);
            Map<String, String> map = new HashMap<>();

            request.get(new AuthResponseHandler(this), map);
        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to request logout.", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Sends the authorization code and app key as headers on a GET to the connect url. A failure
     * sets NO_OAUTH, which oidcAuthenticate reports as a failure.
     */
    protected void requestOidcAuthentication(String oidcServerUrl, String oidcAuthCode, String oidcAppKey) {
        try {
            Logs.debug(LOG_PREFIX + "Authenticating...");
            StringRequest request = buildConnectRequest(oidcServerUrl);
            Map<String, String> headers = new HashMap<>();

            headers.put(AUTH_CODE_PARAM, oidcAuthCode);
            headers.put(APP_KEY_PARAM, oidcAppKey);

            request.get(new AuthResponseHandler(this), headers);

        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to authenticate", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Posts the openAM logout request with no extra headers and an empty body.
     */
    protected void requestOpenAmLogout(String openAmUrl) {
        try {
            Logs.debug(LOG_PREFIX + "Requesting openAM logout.");

            // The argument goes to the builder's third parameter, while the path comes from the
            // serverUrl field.
            StringRequest request = buildOpenAmLogoutRequest(openAmUrl);
            Map<String, String> map = new HashMap<>();

            request.post(new AuthResponseHandler(this), map, "");
        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to request openAM logout.", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Needs a non-empty refresh token and valid credentials; without them it sets NO_OAUTH and
     * sends nothing. The app key and provider go as headers, and client id, secret,
     * grant_type=refresh_token and the refresh token go as form fields. parseAndSaveTokens later
     * reads the response body.
     */
    protected void refreshOAuthTokens(@Nullable String serverUrl, @NonNull OAuthCredentialBean oauthSettings, @NonNull OAuthTokenBean oauthTokens) {

        if (oauthTokens.getRefreshToken() != null && oauthTokens.getRefreshToken().length() > 0 && oauthSettings.isValid()) {
            try {
                Logs.debug(LOG_PREFIX + "Refreshing the OAuth tokens.");
                StringRequest request = buildTokenRefreshRequest(serverUrl);
                Map<String, String> headers = new HashMap<>();
                headers.put(APP_KEY_PARAM, oauthSettings.getAppKey());
                headers.put(OAUTH_PROVIDER_HEADER, DIMENSIONS_PROVIDER);

                Map<String, String> formParams = new HashMap<>();
                formParams.put(CLIENT_ID_KEY, oauthSettings.getClientId());
                formParams.put(CLIENT_SECRET_KEY, oauthSettings.getClientSecret());
                formParams.put(GRANT_TYPE_KEY, REFRESH_TOKEN_KEY);
                formParams.put(REFRESH_TOKEN_KEY, oauthTokens.getRefreshToken());

                // Unlike every other request in this class, this one gives AuthResponseHandler an
                // extra true argument.
                request.postForm(new AuthResponseHandler(this, true), headers, formParams);
            } catch (ServerUrlException ex) {
                Logs.error(LOG_PREFIX + "Failed to refresh the OAuth tokens.", ex);
                state = AuthState.NO_OAUTH;
            } catch (Exception ex) {
                Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
                state = AuthState.NO_OAUTH;
            }
        } else {
            Logs.info(LOG_PREFIX + "OAuth not allowed for current user.");
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Called from logoutLocked only after /user/logout succeeded. An exception sets NO_OAUTH,
     * which skips the session logout that follows.
     */
    protected void requestSsoLogout(String serverUrl) {
        try {
            Logs.debug(LOG_PREFIX + "Requesting sso logout.");

            StringRequest request = buildSsoLoggedOutRequest(serverUrl);
            Map<String, String> map = new HashMap<>();

            request.get(new AuthResponseHandler(this), map);
        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to request sso logout.", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Reached only after a successful login with shouldSsoPortal set. NO_OAUTH from here also
     * skips the CSRF refresh and ends in onFailure.
     */
    protected void requestSsoPortal(String serverUrl) {
        try {
            Logs.debug(LOG_PREFIX + "Requesting SSO Portal.");

            StringRequest request = buildSsoPortalRequest(serverUrl);
            Map<String, String> map = new HashMap<>();

            request.get(new AuthResponseHandler(this), map);
        } catch (ServerUrlException ex) {
            Logs.error(LOG_PREFIX + "Failed to request SSO Portal.", ex);
            state = AuthState.NO_OAUTH;
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + UNEXPECTED_EXCEPTION_MSG, ex);
            state = AuthState.NO_OAUTH;
        }
    }

    /**
     * Builds the header input from the session url without its query, an organizational-device
     * flag and the device id. The flag stays false when the EMM JSON, possibly replaced by
     * resolveEmmConfig, is empty, cannot be parsed, lacks the key or holds a value getBoolean
     * rejects. The id is empty if it cannot be read, and the generator's result is only logged
     * here.
     */
    protected void applySecureHeader(SyncRecord syncServerRecord) {
        String gotoQueryParam = stripQuery(syncServerRecord.getFullSessionUrl());
        String emmConfigData = resolveEmmConfig(getSessionStore().getStringOrEmpty(EmmConfig.keys.getPrefsName()));
        boolean isOrgDevice = false;
        if (emmConfigData.isEmpty()) {
            Logs.info(LOG_PREFIX + "No saved EMM configuration data, setting isOrganizationalDevice to false");
        } else {
            Logs.debug(LOG_PREFIX + "Saved EMM configuration data found, checking for isOrganizationDevice flag");
            try {
                JSONObject emmConfig = new JSONObject(emmConfigData);
                if (emmConfig.has(EmmConfig.keys.getOrganizationalDeviceKey())) {
                    isOrgDevice = emmConfig.getBoolean(EmmConfig.keys.getOrganizationalDeviceKey());
                    Logs.debug(LOG_PREFIX + "isOrganizationalDevice flag found, value: " + isOrgDevice);
                }
            } catch (Exception ex) {
                Logs.error(LOG_PREFIX + "Error getting isOrganizationalDevice value from EMMConfig, setting false", ex);
            }
        }
        String uuid = getDeviceUuid();
        Logs.info(LOG_PREFIX + "Header value result: " + getSecureHeaderManager().generateSecureHeader(gotoQueryParam, uuid, isOrgDevice));
    }

    /**
     * Gets the device UUID
     *
     * @return The UUID from InstallationId.getOrCreateId to store as a device ID for auth use
     */
    protected String getDeviceUuid() {
        try {
            return InstallationId.getOrCreateId(WFDimensions.getInstance());
        } catch (InstallationException ex) {
            Logs.error(LOG_PREFIX + "There was an error reading the UUID", ex);
        }

        return ""; // If we are not able to read the UUID, return back an empty string
    }

    @NonNull
    protected StringRequest buildTokenRefreshRequest(@Nullable String serverUrl) throws ServerUrlException {

        // This and buildOAuthLoginRequest use AuthMode.BACKOFF; the other builders use NONE.
        return client.createWebResource(WFDimensions.getInstance(), "/api/authentication/access_token", serverUrl, AuthMode.BACKOFF);
    }

    /**
     * The goto value is appended as given, so it must already be URL-encoded; authenticate encodes
     * it before passing it. A null value leaves the goto parameter off.
     */
    protected StringRequest buildOAuthLoginRequest(@Nullable String openAmUrl, @Nullable String gotoQueryParam) throws ServerUrlException {
        String formPath = "/api/authentication/oauth/login?authIndexType=service&authIndexValue=oAuthService";
        if (gotoQueryParam != null) {
            formPath = formPath + "&goto=" + gotoQueryParam;
        }

        return client.createWebResource(WFDimensions.getInstance(), formPath, openAmUrl, AuthMode.BACKOFF);
    }

    /**
     * Outside release builds, an automation value under SET_EMM_DICT replaces the stored EMM data.
     * Any exception while checking falls back to the stored data.
     */
    protected String resolveEmmConfig(String emmConfig) {
        try {
            if (!getAutomationHelper().isReleaseBuild() && getAutomationHelper().hasValue("SET_EMM_DICT")) {
                String automation = getAutomationHelper().getEmmDict();
                Logs.info(LOG_PREFIX + "Automation value for EMM config data set to: " + automation);
                return automation;
            } else {
                return emmConfig;
            }
        } catch (Exception ex) {
            Logs.error(LOG_PREFIX + "There was an exception trying to use automation EMM config data", ex);
            return emmConfig;
        }
    }

    protected AutomationHelper getAutomationHelper() {
        return AutomationHelper.getInstance();
    }

    protected StringRequest buildCapabilitiesRequest(String serverUrl) throws ServerUrlException {
        return client.createWebResource(WFDimensions.getInstance(), "/mobileapp/capabilities", serverUrl, AuthMode.NONE);
    }

    /**
     * Every read and write of tokens, credentials, server records and stored values in this class
     * goes through here.
     */
    protected DatabaseManager getSessionStore() {
        return DatabaseManager.getInstance();
    }

    protected Handler createHandler(@NonNull Looper looper) {
        return new Handler(looper);
    }

    protected HandlerThread createHandlerThread(String name) {
        return new HandlerThread(name);
    }

    protected StringRequest buildUserLogoutRequest(String openAmUrl) throws ServerUrlException {
        return client.createWebResource(WFDimensions.getInstance(), "/user/logout", openAmUrl, AuthMode.NONE);
    }

    /**
     * Compared with the current thread only to log an error; no entry point refuses to run on the
     * main thread.
     */
    protected Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }
}
