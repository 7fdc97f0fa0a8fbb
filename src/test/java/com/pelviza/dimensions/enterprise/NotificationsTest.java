/*
 * End-to-end tests of push notifications. Each test starts from fresh databases and a server
 * started in setUp, opens MainActivity, and signs a user in through WebPage, then hands the app
 * its session and AUTH. It then feeds Firebase messages straight into WFDFirebaseMessagingService.
 * Helpers read the shown notifications from NotificationManager, press their buttons, and run the
 * work the receiver enqueues through the DeviceJobScheduler shadow. Results are checked against
 * the server's recorded requests, sessions and pushActions. The app works on its own threads, so
 * every check waits with TestSupport.await, which also idles the main looper.
 */
package com.pelviza.dimensions.enterprise;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;


import com.google.firebase.messaging.RemoteMessage;
import com.pelviza.dimensions.enterprise.cookies.PersistentCookieJar;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.fcm.WFDFirebaseMessagingService;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.runner.DeviceJobScheduler;
import com.pelviza.dimensions.enterprise.runner.WebPage;
import com.pelviza.dimensions.enterprise.server.StandInServer;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications through the app's own code, against the stand-in server, after AUTH. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobScheduler.class)
public class NotificationsTest {

    /**
     * Taken when the test instance is built, before setUp clears the database helpers.
     */
    private final DatabaseManager db = DatabaseManager.getInstance();
    private StandInServer server;
    private String url;
    private CordovaWebView webView;
    private JSONObject client;

    @Before
    public void setUp() throws Exception {
        // Runs first, before the activity opens and AUTH writes tokens, so nothing from an earlier
        // test's application is read.
        TestSupport.freshDatabases();
        // The device has Google Play services, so the FCM provider reads the messages.
        PackageInfo playServices = new PackageInfo();
        // Only the package name is set; installing it makes the package manager report Google Play
        // services as present.
        playServices.packageName = "com.google.android.gms";
        shadowOf(WFDimensions.getInstance().getPackageManager()).installPackage(playServices);
        server = new StandInServer();
        url = server.start();
        webView = TestSupport.openMainActivity();
        // The registration gives clientId, clientSecret and appKey, used by auth(); 3600 is the
        // token lifetime in seconds.
        client = server.register("acme", "ann", 3600);
        auth();
        // Setup ends only once the timecard event configuration has actions and the OAuth tokens
        // for person 101 are stored, both of which arrive after AUTH on the app's own threads.
        TestSupport.await(() -> db.getNotificationEvent("timecard").hasActions() && db.getOAuthTokens("acme", "101") != null);
    }

    @After
    public void tearDown() throws Exception {
        // Drains main-looper work the test left before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The page signs ann in and hands the app the session and AUTH. */
    private void auth() throws Exception {
        String csrf = WebPage.signIn(url, "ann", server.password("ann"));
        // personId 101 must match the personid in push() and the key passed to getOAuthTokens.
        JSONObject session = new JSONObject().put("userName", "ann").put("personName", "Ann").put("serverUrl", url).put("personId", "101")
                .put("offlineUser", true).put("fullURL", url + "/wfd").put("mobileExtras", new JSONObject()).put("serverTime", 1700000000);
        // The session is written through the DatabaseAccess plug-in under CURRENT_SESSION before
        // AUTH is sent.
        TestSupport.call(webView, "DatabaseAccess", "setObjectValues", new JSONArray().put("CURRENT_SESSION").put(session.toString()).toString());
        // AUTH carries the registered client's credentials, the CSRF token from sign-in, and the
        // same realm that register was given.
        JSONObject auth = new JSONObject().put("oauthId", client.get("clientId")).put("oauthSecret", client.get("clientSecret"))
                .put("developerName", client.get("appKey")).put("csrf", csrf).put("realm", "acme");
        command("WRITE", "AUTH", auth);
    }

    private String command(String type, String action, Object value) throws Exception {
        String command = new JSONObject().put("type", type).put("action", action).put("value", value).toString();
        // performCommand takes one JSON string as its only argument; the first result message is
        // the answer, a JSON text with a value field.
        return TestSupport.call(webView, "Utilities", "performCommand", new JSONArray().put(command).toString()).get(0);
    }

    /** Firebase delivers a timecard message for ann; extra keys are given as key, value pairs. */
    private void push(String threadId, String... extra) throws Exception {
        Bundle data = new Bundle();
        // Keys and values alternate. thread-id selects the event configuration ("timecard" has
        // one). personid, username and tenantid match the signed-in user, and urlparams is JSON
        // text kept as a string.
        String[] keys = {"title", "Timecard ready", "body", "Week 12", "thread-id", threadId, "uuid", "u1", "personid", "101",
                "username", "ann", "tenantid", "acme", "event", "TIMECARD_APPROVAL", "urlparams", "{\"week\":\"12\"}"};
        // Extra pairs are put after the base ones, so an extra with the same key overrides it; an
        // odd number of extras throws on the missing value.
        for (String[] pairs : new String[][]{keys, extra}) {
            for (int i = 0; i < pairs.length; i += 2) {
                data.putString(pairs[i], pairs[i + 1]);
            }
        }
        // The service is created as Android would create it, then handed the message directly.
        Robolectric.buildService(WFDFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> shown() {
        List<Notification> shown = new ArrayList<>();
        // Only active notifications count, so one posted again under the same id replaces its
        // entry instead of adding one.
        for (StatusBarNotification n : WFDimensions.getInstance().getSystemService(NotificationManager.class).getActiveNotifications()) {
            shown.add(n.getNotification());
        }
        return shown;
    }

    /** Waits for the count-th notification and gives it. */
    private Notification awaitShown(int count) throws Exception {
        // Waits on the count, not the content: after a replacement, awaitShown(1) may still give
        // the old notification, so tests that expect new text wait on the text instead.
        TestSupport.await(() -> shown().size() >= count);
        // count is 1-based.
        return shown().get(count - 1);
    }

    private static String text(Notification n) {
        // String.valueOf turns missing text into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The user presses a button: the receiver enqueues the work, which runs as the job scheduler would run it. */
    private void press(Notification n, int button) throws Exception {
        // Firing the button's PendingIntent reaches the receiver; the work it enqueues is
        // collected in the shadow's WORK.
        n.actions[button].actionIntent.send();
        TestSupport.await(() -> !DeviceJobScheduler.WORK.isEmpty());
        DeviceJobScheduler.runEnqueuedWork();
    }

    private JSONArray pushActions() throws Exception {
        return server.state().getJSONArray("pushActions");
    }

    /** The image fetch's own cookie store: a cookie the server sends again replaces the stored one, an expired one deletes it. */
    @Test
    public void aCookieSentAgainReplacesTheOneStoredForTheImageFetch() {
        // create() rather than getInstance(): the jar under test is not the shared one WebPage
        // uses.
        PersistentCookieJar jar = ResourceFactory.Companion.create().getCookieStore();
        HttpUrl site = HttpUrl.get(url);
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "AUTHN_TOKEN=old; Max-Age=3600"), Cookie.parse(site, "XSRF-TOKEN=x; Max-Age=3600")));
        // AUTHN_TOKEN comes again with a new value and XSRF-TOKEN with Max-Age=0. The load must
        // then give only AUTHN_TOKEN=new: the new cookie replaced the old one instead of sitting
        // beside it, and the zero-age cookie removed x.
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "AUTHN_TOKEN=new; Max-Age=3600"), Cookie.parse(site, "XSRF-TOKEN=x; Max-Age=0")));
        List<Cookie> sent = jar.loadForRequest(site);
        assertEquals(1, sent.size());
        assertEquals("new", sent.get(0).value());
    }

    @Test
    public void authSavesTheEventConfigurationFetchedOverPrimus() {
        Event event = db.getNotificationEvent("timecard");
        assertEquals("TIMECARD", event.getCategoryName());
        assertEquals("Timecard", event.getCategoryDisplayName());
        // Index 1 is the second configured action; the first, approve, is the one behind button 0.
        assertEquals("reject", event.getActions().get(1).getName());
    }

    @Test
    public void aMessageWithAnImageShowsItWithTheConfiguredChannelAndButtons() throws Exception {
        String[] image = server.issueImage();
        // issueImage gives the guid at [0] and its access token at [1], sent as image-guid and
        // remote-access-token.
        push("timecard", "image-url", url + "/mobileapp/notificationimage", "image-guid", image[0], "remote-access-token", image[1]);
        Notification n = awaitShown(1);
        assertEquals("TIMECARD", n.getChannelId());
        assertEquals("Approve", n.actions[0].title);
        assertEquals("Reject", n.actions[1].title);
        // EXTRA_PICTURE is present only when a picture was attached, so its presence shows the
        // image was fetched with the token.
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aTapStoresThePayloadThatPushPayloadGivesOnceAndOpensTheAppAtNotif() throws Exception {
        push("timecard");
        // The main looper is idled after the tap so the started activity is recorded.
        awaitShown(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wfdimensions://notif", shadowOf(WFDimensions.getInstance()).getNextStartedActivity().getDataString());
        // The command's answer is JSON whose value is itself JSON text, hence the two parses.
        JSONObject payload = new JSONObject(new JSONObject(command("READ", "PUSH_PAYLOAD", "")).getString("value"));
        assertEquals("timecard", payload.getString("mobileGroup"));
        assertEquals("12", payload.getJSONObject("payloadParams").getJSONObject("urlparams").getString("week"));
        // A second read gives an empty value: the stored payload is handed out once.
        assertEquals("", new JSONObject(command("READ", "PUSH_PAYLOAD", "")).getString("value"));
    }

    @Test
    public void aButtonSendsTheActionOverPrimusAndShowsItSubmitted() throws Exception {
        push("timecard");
        // Button 0 is Approve; after the submission the same notification's text changes in place.
        press(awaitShown(1), 0);
        assertEquals("The action \"Approve\" was submitted.", text(awaitShown(1)));
        JSONObject action = pushActions().getJSONObject(0);
        assertEquals("approve", action.getJSONObject("actionSelected").getString("name"));
        assertEquals("u1", action.getJSONObject("payloadParams").getString("uuid"));
    }

    @Test
    public void launchingTheAppStoresTheActionAndAuthReplaysItAfterLogin() throws Exception {
        push("timecard");
        // With /primus refused, the action cannot go over the socket, so pressing Reject must
        // store it and launch the app instead.
        server.refuse("/primus", 100);
        press(awaitShown(1), 1);
        // The stored payload must name reject, the action behind button 1.
        TestSupport.await(() -> db.getValue("APP_LAUNCH_NOTIFICATION_ACTION_PAYLOAD").contains("\"reject\""));
        TestSupport.await(() -> shadowOf(WFDimensions.getInstance()).peekNextStartedActivity() != null);
        // The app opens at the launch route rather than notif, and the server has received no
        // action yet.
        assertEquals("wfdimensions://launch", shadowOf(WFDimensions.getInstance()).getNextStartedActivity().getDataString());
        assertEquals(0, pushActions().length());
        // The socket is back, the fallback's OAuth session is signed out and its cookies cleared,
        // before the user signs in.
        server.refuse("/primus", 0);
        TestSupport.await(() -> !server.state().getJSONArray("sessions").toString().contains("\"live\":true"));
        TestSupport.await(() -> !String.valueOf(CookieManager.getInstance().getCookie(url)).contains("AUTHN_TOKEN"));
        // The fallback's sign-out chain runs on to its end, sending nothing more, before the user signs in.
        TestSupport.await(() -> {
            // Settled when the request count does not change over 1.5 seconds with the looper
            // idled. await repeats this up to its limit, which bounds how long the chain may run.
            int sent = server.state().getJSONArray("requests").length();
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            return sent == server.state().getJSONArray("requests").length();
        });
        // A second auth() gives the app a new session and AUTH; the server must then hold exactly
        // one action, the replayed one.
        auth();
        // The replay's result takes the place of the failed attempt's notification.
        TestSupport.await(() -> text(awaitShown(1)).equals("The action \"Reject\" was submitted."));
        assertEquals(1, pushActions().length());
    }

    // Rules and error paths

    @Test
    public void aMessageWhoseThreadHasNoConfigurationGoesToTheDefaultChannelWithoutButtons() throws Exception {
        // No event configuration exists for this thread-id, unlike timecard.
        push("unknown-group");
        Notification n = awaitShown(1);
        assertEquals("wfd_default_channel", n.getChannelId());
        assertNull(n.actions);
    }

    @Test
    public void aFailedImageFetchStillShowsTheNotificationWithoutTheImage() throws Exception {
        String[] image = server.issueImage();
        // The guid is valid but the token is not, so the server answers the image request with
        // 401.
        push("timecard", "image-url", url + "/mobileapp/notificationimage", "image-guid", image[0], "remote-access-token", "wrong");
        Notification n = awaitShown(1);
        assertFalse(n.extras.containsKey(Notification.EXTRA_PICTURE));
        // Both buttons still come from the configuration; only the picture is dropped.
        assertEquals(2, n.actions.length);
        assertTrue(server.state().getJSONArray("requests").toString().contains("notificationimage 401"));
    }

    @Test
    public void aRefusedSocketFallsBackToOAuthWithTheStoredTokensAndResends() throws Exception {
        push("timecard");
        // Ending the page's session makes the socket answer 401, so the press must sign in with
        // the stored OAuth tokens and send again.
        WebPage.signOut(url);
        press(awaitShown(1), 0);
        assertEquals("The action \"Approve\" was submitted.", text(awaitShown(1)));
        assertEquals(1, pushActions().length());
        assertTrue(server.state().getJSONArray("requests").toString().contains("primus 401"));
        assertTrue(server.state().getJSONArray("sessions").toString().contains("\"how\":\"oauth\""));
    }
}
