/*
 * Runs the WorkManager upload of saved offline punches end to end against StandInServer. signIn
 * registers an OAuth client, signs in through WebPage, stores a session, passes the credentials to
 * the app, waits for refreshable tokens, then ends the page session. save stores a punch for the
 * current session user, and DeviceWork.run drives the queued work. The tests then check the
 * server's imported punches and request log, the stored punch count and the notifications.
 * DeviceWork is started in setUp before any punch is saved.
 */
package com.pelviza.dimensions.enterprise.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.pelviza.dimensions.enterprise.TestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.runner.DeviceWork;
import com.pelviza.dimensions.enterprise.runner.WebPage;
import com.pelviza.dimensions.enterprise.server.StandInServer;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved punches uploaded by WorkManager's work, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePunchUploadTest {

    private StandInServer server;
    private String url;
    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        DeviceWork.start(WFDimensions.getInstance());
        server = new StandInServer();
        // start returns the server's base URL, which sessions use as serverUrl and as the prefix
        // of fullURL.
        url = server.start();
        webView = TestSupport.openMainActivity();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Calls a bridge action with the arguments packed as a JSON array and returns the first reply
     * string.
     */
    private String call(String feature, String action, String... args) throws Exception {
        return TestSupport.call(webView, feature, action, new JSONArray(args).toString()).get(0);
    }

    /**
     * Stores CURRENT_SESSION as an offline user of this server, with serverTime in seconds taken
     * from the wall clock; punches saved after it belong to this user.
     */
    private void session(String user, String personId) throws Exception {
        call("DatabaseAccess", "setObjectValues", "CURRENT_SESSION", new JSONObject().put("userName", user).put("personName", user)
                .put("serverUrl", url).put("personId", personId).put("offlineUser", true).put("fullURL", url + "/wfd")
                .put("mobileExtras", new JSONObject()).put("serverTime", System.currentTimeMillis() / 1000).toString());
    }

    /** The user signs in on the page, which hands the app the OAuth credentials; the page's session ends. */
    private void signIn(String user, String personId) throws Exception {
        // Registers the user under realm acme and returns the clientId, clientSecret and appKey
        // that are handed to the app.
        JSONObject client = server.register("acme", user, 3600);
        String csrf = WebPage.signIn(url, user, server.password(user));
        session(user, personId);
        // The AUTH write passes the client credentials, the page's csrf and the realm; the loop
        // below waits for the tokens the app then obtains.
        call("Utilities", "performCommand", new JSONObject().put("type", "WRITE").put("action", "AUTH").put("value", new JSONObject()
                .put("oauthId", client.get("clientId")).put("oauthSecret", client.get("clientSecret"))
                .put("developerName", client.get("appKey")).put("csrf", csrf).put("realm", "acme")).toString());
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time,
        // until acme holds refreshable tokens for this person; the loop itself does not fail if
        // they never arrive.
        for (int i = 0; i < 100 && !DatabaseManager.getInstance().getOAuthTokens("acme", personId).isRefreshable(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // From here the upload has only the tokens the app stored, not the page's session.
        WebPage.signOut(url);
    }

    /**
     * Wraps transfer in punchXferJson; the server reports it back as the punch's transfer field.
     */
    private void save(String transfer) throws Exception {
        call("DatabaseAccess", "setStringValues", "SAVE_OFFLINE_PUNCH", new JSONObject().put("punchXferJson",
                new JSONObject().put("transfer", transfer).toString()).toString());
    }

    /**
     * Counts the punches stored for the current session user; the check after switching to bob
     * relies on the count being per user.
     */
    private int storedPunches() throws Exception {
        return new JSONArray(new JSONObject(call("DatabaseAccess", "getStringValues", "GET_OFFLINE_PUNCHES", "{\"serverTime\":1}")).getString("value")).length();
    }

    /**
     * Texts of the active notifications, sorted so the assertions don't depend on posting order; a
     * missing text shows up as the string null.
     */
    private List<String> notifications() {
        return Arrays.stream(WFDimensions.getInstance().getSystemService(NotificationManager.class).getActiveNotifications())
                .map(n -> String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))).sorted().collect(Collectors.toList());
    }

    private String requests() throws Exception {
        return server.state().getJSONArray("requests").toString();
    }

    @Test
    public void eachUsersPunchesAreImportedInTheirOwnSessionThenDeletedAndNotified() throws Exception {
        signIn("ann", "101");
        // bob is the session user when dept-2 is saved; switching the session back to ann before
        // dept-1 gives each user one punch and one work item.
        signIn("bob", "102");
        save("dept-2");
        session("ann", "101");
        save("dept-1");

        // Runs the queued work with 30 seconds of time; one work item per user is expected.
        List<WorkInfo> work = DeviceWork.run(30000);
        assertEquals(2, work.size());
        assertTrue(work.stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
        JSONArray imported = server.state().getJSONArray("punches");
        assertEquals(2, imported.length());
        for (int i = 0; i < 2; i++) {
            JSONObject punch = imported.getJSONObject(i);
            // Each punch reaches the server under its own user, with unverifiedPunchTime expected
            // to be false.
            assertEquals(punch.getString("user").equals("ann") ? "dept-1" : "dept-2", punch.getString("transfer"));
            assertFalse(punch.getBoolean("unverifiedPunchTime"));
        }
        assertEquals(0, storedPunches());
        // Switching to bob shows that his punch was deleted as well as ann's.
        session("bob", "102");
        assertEquals(0, storedPunches());
        assertEquals(Arrays.asList("The offline punches of ann were uploaded.", "The offline punches of bob were uploaded."), notifications());
        // Each work item is expected to log exactly one Success result.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("with result: Success, runAttemptCount")).count());
    }

    @Test
    public void aRefusedImportIsRetriedWithBackoffThenFailsWithItsNotification() throws Exception {
        signIn("ann", "101");
        save("dept-1");
        // The server refuses the next 11 import calls, each logged as a 503.
        server.refuse("/punches/import", 11);

        // After 30 seconds the work is waiting for a retry, still ENQUEUED, and no notification
        // has been shown yet.
        assertEquals(WorkInfo.State.ENQUEUED, DeviceWork.run(30000).get(0).getState());
        assertEquals(0, notifications().size());
        // 30 hours of backoff leave room for every retry. The work fails on its 11th attempt, so
        // all 11 refusals were used, the punch stays stored and only the failure notification
        // appears.
        WorkInfo last = DeviceWork.run(30L * 3600 * 1000).get(0);
        assertEquals(WorkInfo.State.FAILED, last.getState());
        assertEquals(11, last.getRunAttemptCount());
        assertEquals(11, requests().split("import 503").length - 1);
        assertEquals(1, storedPunches());
        assertEquals(Arrays.asList("Your offline punches could not be uploaded. Open the app to upload them."), notifications());
    }

    @Test
    public void workWhoseRealmIsGoneFailsAtOnceWithoutCallingTheServer() throws Exception {
        signIn("ann", "101");
        save("dept-1");
        // bob, now the session user, clears the server's tokens: the realm goes, ann's upload stays
        signIn("bob", "102");
        // CLEAR_ALL_TOKENS for this server runs in the background; the loop waits up to about 5
        // seconds for the last used realm to become empty.
        call("Utilities", "performCommand", new JSONObject().put("type", "READ").put("action", "CLEAR_ALL_TOKENS").put("value", url).toString());
        for (int i = 0; i < 100 && !DatabaseManager.getInstance().getLastUsedRealm(url).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Snapshot of the request log, so the run can be shown to make no request at all.
        String before = requests();

        // The work fails on its first attempt without a retry and posts the failure notification.
        WorkInfo work = DeviceWork.run(30000).get(0);
        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals(1, work.getRunAttemptCount());
        assertEquals(before, requests());
        assertEquals(Arrays.asList("Your offline punches could not be uploaded. Open the app to upload them."), notifications());
    }

    @Test
    public void deletingThePunchesCancelsTheirUpload() throws Exception {
        signIn("ann", "101");
        save("dept-1");
        // Deleting the punches before any work runs cancels the work, and no
        // offlinepunchinformation request reaches the server.
        call("DatabaseAccess", "setStringValues", "DELETE_OFFLINE_PUNCHES", "");

        assertEquals(WorkInfo.State.CANCELLED, DeviceWork.run(30000).get(0).getState());
        assertFalse(requests().contains("offlinepunchinformation"));
    }
}
