/*
 * Robolectric tests of the Utilities plug-in's performCommand. Each test resets the databases,
 * opens MainActivity through TestSupport and sends one JSON command {type, action, value} as a
 * string argument, then reads the replies back as strings. Together they cover DEVICE_INFO's
 * dependence on a stored CURRENT_SESSION, the opt-in dialog counter, the passcode-protected trace
 * file and its menu, the read-once push payload, settings navigation, automation and rejected type
 * and action pairs.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelviza.dimensions.enterprise.TestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.logging.SecureCipher;
import com.pelviza.dimensions.enterprise.logging.ServiceLocator;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        webView = TestSupport.openMainActivity();
    }

    private void login() throws Exception {
        // The session JSON is escaped twice: once as a string inside the argument array and once
        // inside the Java literal. Its personId 101 is the value DEVICE_INFO reports later.
        TestSupport.call(webView, "DatabaseAccess", "setStringValues", "[\"CURRENT_SESSION\",\"{\\\"userName\\\":\\\"ann\\\",\\\"personName\\\":\\\"Ann\\\",\\\"serverUrl\\\":\\\"https://one.test\\\",\\\"personId\\\":\\\"101\\\",\\\"offlineUser\\\":false,\\\"mobileExtras\\\":{}}\"]");
    }

    private List<String> replies(String type, String action, String value) throws Exception {
        JSONObject command = new JSONObject().put("type", type).put("action", action).put("value", value);
        // The command object is sent as a string in a one-element array, so the plug-in receives
        // the command text as its first argument.
        return TestSupport.call(webView, "Utilities", "performCommand", new org.json.JSONArray().put(command.toString()).toString());
    }

    private JSONObject command(String type, String action, String value) throws Exception {
        // Only the first reply is parsed. A command that answers nothing makes get(0) throw.
        return new JSONObject(replies(type, action, value).get(0));
    }

    @Test
    public void deviceInfoNeedsASessionAndCarriesTheEmmConfiguration() throws Exception {
        // With no session stored, the reply is an error object whose msg field carries the text.
        assertEquals("read failed, no session", command("READ", "DEVICE_INFO", "").getString("msg"));
        login();
        // isOrganizationalDevice is stored as the string "true", and the assertion below reads it
        // back as a boolean.
        DatabaseManager.getInstance().putValue("EMM_CONFIG", "{\"tenantUrl\":\"https://one.test\",\"isOrganizationalDevice\":\"true\"}");
        // The reply's value is itself a JSON string, so it is parsed a second time.
        JSONObject info = new JSONObject(command("READ", "DEVICE_INFO", "").getString("value"));
        assertEquals("101", info.getString("personId"));
        // Only non-emptiness is checked, because the id's value is not fixed.
        assertFalse(info.getString("appInstanceId").isEmpty());
        JSONObject description = info.getJSONObject("mobileDevice").getJSONObject("description");
        assertTrue(description.getBoolean("isEMMManaged"));
        assertTrue(description.getBoolean("isOrganizationalDevice"));
        assertFalse(description.getBoolean("appReviewRequested"));
    }

    @Test
    public void optInDialogShowsOnlyOnTheFifthBlockedAsk() throws Exception {
        login();
        shadowOf(WFDimensions.getInstance().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        StringBuilder shown = new StringBuilder();
        for (int ask = 1; ask <= 6; ask++) {
            // Only the first character of each answer, t or f, is kept, so the six asks read as
            // one string.
            shown.append(new JSONObject(command("READ", "CAN_SHOW_OPTIN_DIALOG", "").getString("value")).getString("canShowOptinDialog").charAt(0));
        }
        // With notifications disabled, asks 1 to 4 and ask 6 answer false and only ask 5 answers
        // true.
        assertEquals("fffftf", shown.toString());
    }

    @Test
    public void traceStartsOnAValidPassCodeAndTheFileDecryptsToTheLoggedLines() throws Exception {
        // Cordova's bridge calls execute on its own thread, not the UI thread.
        FutureTask<List<String>> bridge = new FutureTask<>(() -> replies("WRITE", "START_TRACE", ""));
        // get() waits only for execute to return on the other thread, not for the dialog the
        // plug-in opens.
        new Thread(bridge).start();
        List<String> started = bridge.get();
        // Idling runs what the plug-in posted to the UI thread, which is where the passcode dialog
        // comes from.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No reply yet: the list checked here is the same one that gains the reply after a valid
        // passcode.
        assertTrue(started.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The passcode field is the first child of the dialog's custom frame.
        EditText input = (EditText) ((android.widget.FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A 2-digit code leaves the dialog open, shows the toast and sends no reply.
        assertTrue(dialog.isShowing());
        assertEquals("The passcode must have at least 4 digits.", ShadowToast.getTextOfLatestToast());
        input.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The passcode 1234 is accepted, and the earlier call's list now holds exactly one reply.
        assertEquals(1, started.size());

        assertTrue(command("WRITE", "CORDOVA_LOG_WRITE", "a line without a colon").getBoolean("status"));
        List<String> trace = Files.readAllLines(Paths.get(ServiceLocator.getLogger().getTracePath()));
        // The first line of the trace file is Base64 data that goes, with the passcode, into
        // SecureCipher. The last line is the entry just written, in encrypted form.
        SecureCipher cipher = new SecureCipher("1234", SecureCipher.decodeBase64(trace.get(0)));
        // A log line with no colon is stored after a CordovaPlugin:: prefix.
        assertTrue(cipher.decrypt(trace.get(trace.size() - 1)).endsWith("CordovaPlugin::a line without a colon"));

        command("WRITE", "SHARE_TRACE", "");
        // SHARE_TRACE starts a chooser that wraps the email intent, and the attached stream is a
        // content Uri under the provider authority checked below.
        Intent chooser = shadowOf(WFDimensions.getInstance()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.adp.dimensions.enterprise.provider", ((android.net.Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // While tracing, the menu offers STOP_TRACE; after stopping it offers START_TRACE.
        // SHARE_TRACE is in both.
        assertEquals("[\"STOP_TRACE\",\"SHARE_TRACE\"]", command("READ", "GET_TRACE_MENU_OPTIONS", "").getString("value"));
        command("WRITE", "STOP_TRACE", "");
        assertEquals("[\"START_TRACE\",\"SHARE_TRACE\"]", command("READ", "GET_TRACE_MENU_OPTIONS", "").getString("value"));
    }

    @Test
    public void pushPayloadIsReadOnce() throws Exception {
        // The payload is written straight into the database. The first READ returns it and the
        // second returns an empty string, so reading it consumes it.
        DatabaseManager.getInstance().setValue(DatabaseManager.NOTIFICATION_ACTION_PAYLOAD_KEY, "{\"event\":\"shift\"}");
        assertEquals("{\"event\":\"shift\"}", command("READ", "PUSH_PAYLOAD", "").getString("value"));
        assertEquals("", command("READ", "PUSH_PAYLOAD", "").getString("value"));
    }

    @Test
    public void settingsAutomationAndRejectedCommands() throws Exception {
        command("WRITE", "NAVIGATE_TO_SYSTEM_SETTINGS", "");
        // NAVIGATE_TO_SYSTEM_SETTINGS starts the app notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(WFDimensions.getInstance()).getNextStartedActivity().getAction());
        // The automation reply has an empty value, and the offline-punch menu read next holds
        // AUTO_UPLOAD.
        assertEquals("", command("WRITE", "AUTOMATION", "{\"autocmd\":\"SET_EMM_DICT\",\"cmdvalue\":\"1\"}").getString("value"));
        assertEquals("[\"AUTO_UPLOAD\"]", command("READ", "GET_OFFLINE_PUNCH_MENU_OPTIONS", "").getString("value"));

        // A known action under the wrong type, and an unknown type, both give the same error text.
        assertEquals("Wrong command arguments", command("READ", "START_TRACE", "").getString("msg"));
        assertEquals("Wrong command arguments", command("DELETE", "DEVICE_INFO", "").getString("msg"));
        // Any Cordova action other than performCommand gets a single reply, INVALID_ACTION.
        assertEquals(List.of("INVALID_ACTION"), TestSupport.call(webView, "Utilities", "otherAction", "[]"));
    }
}
