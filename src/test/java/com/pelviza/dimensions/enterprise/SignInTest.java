/*
 * Tests of the sign-in commands, each against a server started fresh in setUp with a MainActivity
 * opened on it. call() runs a plug-in action and waits for its answer while idling the main
 * looper. command() wraps Utilities' performCommand and reduces the answer to its value, "ok" or
 * the error message. signIn() makes a complete login whose stored tokens must match those the
 * server issued. Outcomes are read from DatabaseManager and from the server's recorded requests,
 * sessions and tokens through find() and requests().
 */
package com.pelviza.dimensions.enterprise;

import android.os.Looper;

import com.pelviza.dimensions.enterprise.auth.AuthCompletion;
import com.pelviza.dimensions.enterprise.auth.AuthListener;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.runner.DeviceJobScheduler;
import com.pelviza.dimensions.enterprise.runner.WebPage;
import com.pelviza.dimensions.enterprise.server.StandInServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in commands of the Utilities plug-in, called as Cordova does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobScheduler.class)
public class SignInTest {

    private final DatabaseManager db = DatabaseManager.getInstance();
    private StandInServer server;
    private String url;
    private CordovaWebView webView;
    private JSONObject client;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        url = server.start();
        webView = TestSupport.openMainActivity();
    }

    @After
    public void tearDown() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Calls a plug-in as the page does and waits for its answer (null when none comes). */
    private JSONObject call(String feature, String action, Object... args) throws Exception {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        // The overridden sendPluginResult catches the answer here instead of sending it to the
        // page; the varargs become the JSON argument array.
        webView.getPluginManager().getPlugin(feature).execute(action, new JSONArray(args), new CallbackContext("", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        PluginResult result = null;
        // The answer may come through the main looper, which runs only when the test idles it.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // 200 rounds of 50 ms wait about ten seconds; only the first result is taken.
            result = results.poll(50, TimeUnit.MILLISECONDS);
        }
        // null when no answer came in time.
        return result == null ? null : new JSONObject(result.getMessage());
    }

    private String command(String type, String action, Object value) throws Exception {
        JSONObject answer = call("Utilities", "performCommand", new JSONObject().put("type", type).put("action", action).put("value", value).toString());
        // A true status gives the value, or "ok" when the answer has none; a false status gives
        // msg, so an error surfaces as its text, such as "read failed".
        return answer == null ? null : answer.getBoolean("status") ? answer.optString("value", "ok") : answer.getString("msg");
    }

    private void session(String user, String personId, String fullUrl) throws Exception {
        // The server URL is always the test server, while fullURL is a parameter so a test can
        // pass one without a scheme; extendedAuth is always true.
        JSONObject session = new JSONObject().put("userName", user).put("personName", user).put("serverUrl", url).put("personId", personId)
                .put("offlineUser", true).put("fullURL", fullUrl).put("mobileExtras", new JSONObject().put("extendedAuth", true)).put("serverTime", 1700000000);
        call("DatabaseAccess", "setObjectValues", "CURRENT_SESSION", session.toString());
    }

    /** The page signs the user in, then hands the app the session and the OAuth credentials (AUTH). */
    private String signIn(String user, int tokenSeconds) throws Exception {
        // Registration comes first, since it issues both the password and the client credentials.
        client = server.register("acme", user, tokenSeconds);
        String csrf = WebPage.signIn(url, user, server.password(user));
        session(user, "101", url + "/wfd");
        assertEquals("ok", command("WRITE", "AUTH", new JSONObject().put("oauthId", client.get("clientId"))
                .put("oauthSecret", client.get("clientSecret")).put("developerName", client.get("appKey")).put("csrf", csrf).put("realm", "acme")));
        // The tokens the server issued for this sign-in are the ones stored.
        TestSupport.await(() -> find("tokens", "kind", "refresh").length() == 1 && db.getOAuthTokens("acme", "101").getRefreshToken()
                .startsWith(find("tokens", "kind", "refresh").getJSONObject(0).getString("token")));
        return csrf;
    }

    /** The server's grants or sessions whose fields match, newest last. */
    private JSONArray find(String list, String key, Object value) throws Exception {
        JSONArray all = server.state().getJSONArray(list);
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // Both sides go through String.valueOf, so true matches a JSON true, and a missing key
            // matches only the text "null".
            if (String.valueOf(value).equals(String.valueOf(all.getJSONObject(i).opt(key)))) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    private String requests() throws Exception {
        return server.state().getJSONArray("requests").toString();
    }

    @Test
    public void authStoresCredentialsAndTokensSavesTheCsrfAndAsksForTheEventConfiguration() throws Exception {
        String csrf = signIn("ann", 3600);
        assertEquals(client.getString("clientId"), db.getServerCredentials("acme").getClientId());
        assertEquals(csrf, db.getValue("CSRF_TOKEN"));
        // The requests list is matched as JSON text, where each slash is written \/.
        TestSupport.await(() -> requests().contains("WS \\/primus \\/get\\/mobileapp\\/eventconfig"));
    }

    @Test
    public void extendedAuthCheckSignsTheLastUserInWithTheStoredTokens() throws Exception {
        signIn("ann", 3600);
        // The page's session is ended, so the check can succeed only by signing in with the stored
        // OAuth tokens.
        WebPage.signOut(url);
        assertEquals("true", command("READ", "EXTENDED_AUTH_CHECK", url));
        assertTrue(find("sessions", "how", "oauth").getJSONObject(0).getBoolean("live"));
    }

    @Test
    public void oidcAuthCheckSignsInWithAOneTimeCode() throws Exception {
        client = server.register("acme", "ann", 3600);
        // The one-time code is bound to the registered app key and user.
        String code = server.issueOidcCode(client.getString("appKey"), "ann");
        JSONObject oidc = new JSONObject().put("oidcServerUrl", url).put("oidcToken", code).put("oidcAppKey", client.get("appKey"));
        assertEquals("true", command("READ", "OIDC_AUTH_CHECK", oidc));
        assertEquals("ann", find("sessions", "how", "oidc").getJSONObject(0).getString("user"));
        // The same code a second time gives false: it works only once.
        assertEquals("false", command("READ", "OIDC_AUTH_CHECK", oidc));
    }

    @Test
    public void clearAllTokensRevokesOnTheServerAndDeletesTokensAndCredentials() throws Exception {
        signIn("ann", 3600);
        assertEquals("true", command("READ", "CLEAR_ALL_TOKENS", url));
        // Both tokens issued at sign-in must be revoked, and the stored credentials for the realm
        // no longer valid.
        TestSupport.await(() -> find("tokens", "revoked", true).length() == 2 && !db.getServerCredentials("acme").isValid());
        assertFalse(db.getOAuthTokens("acme", "101").isRefreshable());
    }

    @Test
    public void secureAppHeaderIsBuiltFromTheSessionTokenAndSentOnLaterRequests() throws Exception {
        signIn("ann", 3600);
        String header = command("READ", "SECURE_APP_HEADER", url);
        assertFalse(header.isEmpty());
        // The header must appear in no log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(header)));
        assertEquals("true", command("READ", "EXTENDED_AUTH_CHECK", url));
        // The server recorded a mobileApp value on the password session, and it names android as
        // the device OS.
        assertTrue(find("sessions", "how", "password").getJSONObject(0).getString("mobileApp").contains("::DeviceOS:android"));
        // With an empty URL, the command fails and answers with its message.
        assertEquals("read failed", command("READ", "SECURE_APP_HEADER", ""));
    }

    @Test
    public void expiredAccessTokenIsRefreshedThroughA503BeforeTheLogin() throws Exception {
        // Tokens live 2 seconds, so the 2.5-second sleep leaves the access token expired.
        signIn("ann", 2);
        String expired = db.getOAuthTokens("acme", "101").getAccessToken();
        Thread.sleep(2500);
        WebPage.signOut(url);
        // One refusal: the first refresh gets 503 and the retry right after gets 200, the order
        // the requests check reads.
        server.refuse("/access_token", 1);
        assertEquals("true", command("READ", "EXTENDED_AUTH_CHECK", url));
        assertTrue(requests().contains("access_token 503\",\"POST \\/wfd\\/api\\/authentication\\/access_token 200"));
        assertNotEquals(expired, db.getOAuthTokens("acme", "101").getAccessToken());
        assertTrue(find("sessions", "how", "oauth").getJSONObject(0).getBoolean("live"));
    }

    @Test
    public void extendedAuthCheckAnswersFalseWhenNoSignInCanBeTried() throws Exception {
        signIn("ann", 3600);
        // A URL with no stored credentials gives false.
        assertEquals("false", command("READ", "EXTENDED_AUTH_CHECK", "https://unknown.test"));
        session("ann", "101", url.replace("http://", "") + "/wfd");
        // No usable server URL: the request cannot be built (NO_OAUTH), and the answer must still come.
        assertEquals("false", command("READ", "EXTENDED_AUTH_CHECK", url));
    }

    @Test
    public void senderIdRegistersThePushTokenAndANotificationSettingChangeDeregistersIt() throws Exception {
        android.content.pm.PackageInfo playServices = new android.content.pm.PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(WFDimensions.getInstance().getPackageManager()).installPackage(playServices);
        signIn("ann", 3600);
        // After the sender id is written, the server must hold one push token, keyed by resource
        // id, whose value is the app's FCM token.
        assertEquals("ok", command("WRITE", "SENDER_ID", "1234567890"));
        TestSupport.await(() -> server.state().getJSONObject("pushTokens").length() == 1);
        String resourceId = server.state().getJSONObject("pushTokens").keys().next();
        assertEquals(db.getFcmToken(), server.state().getJSONObject("pushTokens").getJSONObject(resourceId).getString("value"));

        // Pause, then notifications disabled, then resume: the resume must notice the change and
        // delete the token at the server.
        command("READ", "APP_PAUSE", "");
        shadowOf(WFDimensions.getInstance().getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        command("READ", "APP_RESUME", "");
        TestSupport.await(() -> requests().contains("DELETE \\/wfd\\/mobileapp\\/pushtoken\\/" + resourceId + " 200"));
        assertEquals(0, server.state().getJSONObject("pushTokens").length());
    }

    @Test
    public void emmLogoutIntentRevokesTheUsersTokensAndEndsTheSession() throws Exception {
        signIn("ann", 3600);
        // The logout broadcast action is configured through EMM_CONFIG, and the app is put in
        // resume state before the broadcast is sent.
        db.putValue("EMM_CONFIG", "{\"appLogoutIntent\":\"com.example.LOGOUT\"}");
        WFDimensions.getInstance().appInResumeState();
        WFDimensions.getInstance().sendBroadcast(new android.content.Intent("com.example.LOGOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's enqueued work runs here; both tokens must then be revoked and the
        // password session ended.
        DeviceJobScheduler.runEnqueuedWork();
        TestSupport.await(() -> find("tokens", "revoked", true).length() == 2 && !find("sessions", "how", "password").getJSONObject(0).getBoolean("live"));
    }

    @Test
    public void logoutChainReachesTheServerOnItsOwnPort() throws Exception {
        // No AUTH is sent here: only the page session and CURRENT_SESSION exist, and the
        // listener's result is polled for up to 10 seconds.
        server.register("acme", "ann", 3600);
        WebPage.signIn(url, "ann", server.password("ann"));
        session("ann", "101", url + "/wfd");
        BlockingQueue<Boolean> outcome = new LinkedBlockingQueue<>();
        ResourceFactory.Companion.getInstance().getAuthenticator().startLogout(new AuthListener() {
            @Override
            public void onSuccess(AuthCompletion completion) {
                outcome.add(true);
            }

            @Override
            public void onFailure() {
                outcome.add(false);
            }
        });
        // TRUE means onSuccess ran; null would mean neither callback came in time.
        assertEquals(Boolean.TRUE, outcome.poll(10, TimeUnit.SECONDS));
        assertFalse(find("sessions", "user", "ann").getJSONObject(0).getBoolean("live"));
    }
}
