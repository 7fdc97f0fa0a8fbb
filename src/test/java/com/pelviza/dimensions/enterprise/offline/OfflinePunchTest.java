/*
 * Tests how saved offline punches are timed. setUp stores a session with serverTime 1700000000,
 * set and punches go through the page's DatabaseAccess bridge, and advance moves the device clock.
 * A punch's time is expected to be the session's server time plus the uptime since login. A reboot
 * after login marks punches saved before it as not valid.
 */
package com.pelviza.dimensions.enterprise.offline;

import android.os.SystemClock;

import com.pelviza.dimensions.enterprise.TestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflinePunchTest {

    /**
     * Session of an offline user whose serverTime, in seconds, is the base that punch times are
     * reckoned from.
     */
    private static final String ANN = "{\"userName\":\"ann\",\"personName\":\"Ann Lee\",\"serverUrl\":\"https://one.test\",\"personId\":\"101\",\"offlineUser\":true,\"fullURL\":\"https://one.test/wfd\",\"mobileExtras\":{},\"serverTime\":1700000000}";

    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        webView = TestSupport.openMainActivity();
        set("CURRENT_SESSION", ANN);
    }

    private void set(String command, String value) throws Exception {
        TestSupport.call(webView, "DatabaseAccess", "setStringValues", new JSONArray(new String[]{command, value}).toString());
    }

    /**
     * Asks for GET_OFFLINE_PUNCHES with the given server time and parses the JSON array held in
     * the reply's value string.
     */
    private JSONArray punches(long serverTime) throws Exception {
        String reply = TestSupport.call(webView, "DatabaseAccess", "getStringValues",
                new JSONArray(new String[]{"GET_OFFLINE_PUNCHES", "{\"serverTime\":" + serverTime + "}"}).toString()).get(0);
        return new JSONArray(new JSONObject(reply).getString("value"));
    }

    /**
     * Moves the Robolectric clock forward by millis from the current uptime.
     */
    private void advance(long millis) {
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + millis);
    }

    @Test
    public void punchTakesServerTimeSinceLoginAndIsDeleted() throws Exception {
        // The punch comes 5 seconds after login, so its time is expected to be 1700000000 + 5 =
        // 1700000005, even though the query passes 1700000100.
        advance(5000);
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{}\"}");
        JSONObject punch = punches(1700000100).getJSONObject(0);
        assertEquals(1700000005, punch.getLong("punchTime"));
        assertEquals("yes", punch.getString("punchValid"));

        set("DELETE_OFFLINE_PUNCHES", "");
        assertEquals(0, punches(1700000100).length());
    }

    @Test
    public void rebootSinceLoginFlagsServersAndEarlierPunches() throws Exception {
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{}\"}");
        advance(60000);
        // Resetting the clock and rerunning onCreate starts the app again with a lower uptime,
        // which it records as a reboot since the last login.
        ShadowPausedSystemClock.reset();
        WFDimensions.getInstance().onCreate();
        assertTrue(DatabaseManager.getInstance().isRebootSinceLastLogin());

        // After the reboot, the second punch is reckoned back from the query's serverTime: it was
        // saved 2 seconds before the query, giving 1700000100 - 2 = 1700000098. The punch saved
        // before the reboot is marked no.
        advance(3000);
        set("SAVE_OFFLINE_PUNCH", "{\"punchXferJson\":\"{}\"}");
        advance(2000);
        JSONArray list = punches(1700000100);
        assertEquals("no", list.getJSONObject(0).getString("punchValid"));
        assertEquals("yes", list.getJSONObject(1).getString("punchValid"));
        assertEquals(1700000098, list.getJSONObject(1).getLong("punchTime"));
    }
}
