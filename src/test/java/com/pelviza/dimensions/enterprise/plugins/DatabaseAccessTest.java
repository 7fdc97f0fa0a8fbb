/*
 * Tests the page's DatabaseAccess bridge and the DatabaseManager behind it. set chooses
 * setStringPropertyValue for three arguments and setStringValues otherwise, and get sends one
 * command with its criteria. Replies are JSON with status, msg and value. CURRENT_SESSION is set
 * before the per-user commands, because their values are kept per session user. The tests also
 * cover listings by data type, global properties, error messages, punch timing from server time
 * and the removal of a realm's credentials.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.os.SystemClock;

import com.pelviza.dimensions.enterprise.TestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.auth.tokens.DeregisterAccessRefreshTokenTask;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.network.ResourceFactory;
import com.pelviza.dimensions.enterprise.offline.OfflineManager;
import com.pelviza.dimensions.enterprise.offline.TimeStamp;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAccessTest {

    /**
     * An offline user with serverTime 1700000000 and mobileExtras, used to check that every field
     * survives a round trip.
     */
    private static final String ANN = "{\"userName\":\"ann\",\"personName\":\"Ann Lee\",\"serverUrl\":\"https://one.test\",\"personId\":\"101\",\"offlineUser\":true,\"fullURL\":\"https://one.test/wfd\",\"mobileExtras\":{\"a\":1},\"serverTime\":1700000000}";
    /**
     * An online user with an empty userName and no serverTime.
     */
    private static final String BOB = "{\"userName\":\"\",\"personName\":\"Bob Roe\",\"serverUrl\":\"https://two.test\",\"personId\":\"202\",\"offlineUser\":false,\"fullURL\":\"https://two.test/wfd\",\"mobileExtras\":{}}";

    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        webView = TestSupport.openMainActivity();
    }

    private JSONObject set(String... args) throws Exception {
        // Three arguments means command, property key and value.
        String action = args.length == 3 ? "setStringPropertyValue" : "setStringValues";
        return new JSONObject(TestSupport.call(webView, "DatabaseAccess", action, new JSONArray(args).toString()).get(0));
    }

    /**
     * Calls getStringValues with one command and its criteria and parses the first reply as JSON.
     */
    private JSONObject get(String command, String criteria) throws Exception {
        return new JSONObject(TestSupport.call(webView, "DatabaseAccess", "getStringValues", new JSONArray(new String[]{command, criteria}).toString()).get(0));
    }

    @Test
    public void sessionIsStoredMadeActiveAndClearedByAnEmptyValue() throws Exception {
        assertTrue(set("CURRENT_SESSION", ANN).getBoolean("status"));
        // The person's name must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Ann Lee")));
        JSONObject session = new JSONObject(get("CURRENT_SESSION", "").getString("value"));
        assertEquals("https://one.test", session.getString("serverUrl"));
        assertEquals("ann", session.getString("userName"));
        assertEquals("101", session.getString("personId"));
        assertTrue(session.getBoolean("offlineUser"));
        assertEquals(1, session.getJSONObject("mobileExtras").getInt("a"));

        set("CURRENT_SESSION", BOB);
        session = new JSONObject(get("CURRENT_SESSION", "").getString("value"));
        // Bob's empty userName is read back as his personName.
        assertEquals("Bob Roe", session.getString("userName"));

        set("CURRENT_SESSION", "{}");
        // Storing an empty session object clears the session, so a later read reports status
        // false.
        assertFalse(get("CURRENT_SESSION", "").getBoolean("status"));
    }

    @Test
    public void perUserStringsKeepTheirOwnSlotsPerUser() throws Exception {
        set("CURRENT_SESSION", ANN);
        set("FACP", "facp-ann");
        set("MRU", "mru-ann");
        set("LAST_PUNCH_TS", "ts-ann");
        set("STRING_PROPERTY", "theme", "dark");
        set("OFFLINE_PATH", "/bundles/one");
        set("CURRENT_SESSION", BOB);
        // Bob has no FACP of his own, so ann's value does not reach him.
        assertEquals("", get("FACP", "").getString("value"));
        set("CURRENT_SESSION", ANN);

        // Switching back to ann finds every value she stored.
        assertEquals("facp-ann", get("FACP", "").getString("value"));
        assertEquals("mru-ann", get("MRU", "").getString("value"));
        assertEquals("ts-ann", get("LAST_PUNCH_TS", "").getString("value"));
        assertEquals("dark", get("STRING_PROPERTY", "theme").getString("value"));
        // OFFLINE_PATH is read back by server URL, not by key.
        assertEquals("/bundles/one", get("OFFLINE_PATH", "https://one.test").getString("value"));
    }

    @Test
    public void serversAndUserNamesAreListedByDataType() throws Exception {
        set("CURRENT_SESSION", ANN);
        set("CURRENT_SESSION", BOB);
        // The servers and users of both sessions are listed.
        assertEquals(2, new JSONArray(get("GET_ALL_SERVER_URLS", "").getString("value")).length());
        assertEquals(2, new JSONArray(get("GET_ALL_USERNAMES", "{}").getString("value")).length());
        // Under OFFLINE_USERS, only ann, the offline user, is listed for one.test; two.test lists
        // nobody because bob is not offline.
        JSONArray offline = new JSONArray(get("GET_ALL_USERNAMES", "{\"serverUrl\":\"https://one.test\",\"dataType\":\"OFFLINE_USERS\"}").getString("value"));
        assertEquals("ann", offline.getJSONObject(0).getString("userName"));
        assertEquals(0, new JSONArray(get("GET_ALL_USERNAMES", "{\"serverUrl\":\"https://two.test\",\"dataType\":\"OFFLINE_USERS\"}").getString("value")).length());
    }

    @Test
    public void globalPropertiesAndEmmConfigAreReadFromTheGlobalTable() throws Exception {
        set("GLOBAL_PROPERTY", "GLOBAL_SERVER_URL", "https://one.test");
        // EMM_CONFIG is put directly into the manager rather than through the bridge.
        DatabaseManager.getInstance().putValue("EMM_CONFIG", "{\"tenantUrl\":\"https://one.test\"}");
        assertEquals("https://one.test", get("GLOBAL_PROPERTY", "GLOBAL_SERVER_URL").getString("value"));
        // Every requested key gets an entry: a stored value, a built-in value such as RELEASE, or
        // an empty string for an unknown key.
        JSONObject all = new JSONObject(get("GLOBAL_PROPERTIES", "{\"GLOBAL_SERVER_URL\":\"\",\"GLOBAL_BUILD_TYPE\":\"\",\"MISSING\":\"\"}").getString("value"));
        assertEquals("RELEASE", all.getString("GLOBAL_BUILD_TYPE"));
        assertEquals("", all.getString("MISSING"));
        assertEquals("{\"tenantUrl\":\"https://one.test\"}", get("EMM_GET_CONFIG_DICT", "").getString("value"));
    }

    @Test
    public void autoUploadFlagIsStored() throws Exception {
        set("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "true");
        assertEquals("true", get("OFFLINE_PUNCH_ALLOW_AUTO_UPLOAD", "").getString("value"));
    }

    @Test
    public void rejectionsAnswerFalseWithTheCodesMessage() throws Exception {
        // A per-user write with no session fails with save failed, and an unknown get command
        // answers get failed.
        assertEquals("save failed", set("FACP", "no session").getString("msg"));
        assertEquals("get failed", get("NO_SUCH_COMMAND", "").getString("msg"));
        // Writes to OFFLINE_PUNCH_ALLOW_REMINDERS are refused by name, and reading it also reports
        // status false.
        assertEquals("cannot set with OFFLINE_PUNCH_ALLOW_REMINDERS", set("OFFLINE_PUNCH_ALLOW_REMINDERS", "true").getString("msg"));
        assertFalse(get("OFFLINE_PUNCH_ALLOW_REMINDERS", "").getBoolean("status"));
    }

    @Test
    public void punchTimeAfterLoginIsServerTimePlusUptimeSinceLogin() throws Exception {
        set("CURRENT_SESSION", ANN);
        // 90 seconds after login, the stamp is server time plus uptime: 1700000000 s is
        // 1700000000000 ms, plus 90000 ms.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(90));
        TimeStamp stamp = OfflineManager.getInstance().resolveTimeStamp(SystemClock.elapsedRealtime());
        assertTrue(stamp.isFromServerTime());
        assertEquals(1700000000000L + 90_000L, stamp.getTime());
    }

    @Test
    public void deletingCredentialsRemovesTheRealmsRowAndAnUnknownRealmOpensNoDatabase() throws Exception {
        set("CURRENT_SESSION", ANN);
        DatabaseManager db = DatabaseManager.getInstance();
        db.setServerCredentials("realm1", new OAuthCredentialBean("id", "secret", "key"));
        // Deregistering realm1 with newly constructed beans still deletes its stored credentials.
        new DeregisterAccessRefreshTokenTask("realm1", "101", new OAuthCredentialBean(), new OAuthTokenBean(), ResourceFactory.Companion.getInstance()).run();
        assertFalse(db.getServerCredentials("realm1").isValid());

        // Looking up tokens for an unknown realm must not create a database file with the -1
        // suffix.
        db.getOAuthTokens("unknown", "101");
        File stray = WFDimensions.getInstance().getDatabasePath("com.pelviza.dimensions.enterprise.db.v1.-1");
        assertFalse(stray.exists());
    }
}
