/*
 * Robolectric tests of the WifiLocation plug-in, built on PluginHost. device() sets whether the
 * Wi-Fi feature exists and which network WifiManager reports. call() sends the READ WIFI_LOC
 * command, and answer() feeds back the location-permission result for the request the plug-in
 * started. Every reply's value is a JSON string holding ssid, bssid and a status. One test follows
 * the grant path; the other maps each device state to its error status.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiLocationTest extends PluginHost {

    /**
     * The command is passed as one JSON string argument; PluginHost's call puts it into the
     * argument array.
     */
    private static final String READ = "{\"type\":\"READ\",\"action\":\"WIFI_LOC\"}";

    /** The device's Wi-Fi: hardware present, and the network getConnectionInfo() reports (none for a null BSSID). */
    private void device(boolean hardware, String bssid) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, hardware);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setBSSID(bssid);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** The user answers the permission dialog the app opened. */
    private void answer(int result) {
        // Takes the permission request the plug-in started. If none was started, this is null and
        // the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The extras follow the permission dialog's reply: parallel arrays of permission names and
        // their results.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    private String wifiStatus() throws Exception {
        return new JSONObject(last().getString("value")).getString("status");
    }

    @Test
    public void readsTheConnectedNetworkOnceTheUserGrantsLocation() throws Exception {
        device(true, "0A-1B-2C-3D-4E-5F");
        assertTrue(call("WifiLocation", "performCommand", READ));
        // No reply before the permission answer: the plug-in waits for it.
        assertEquals(0, results.size());
        // The grant is also set on the application, so permission checks made after the answer
        // pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(PackageManager.PERMISSION_GRANTED);
        JSONObject value = new JSONObject(last().getString("value"));
        assertEquals("Office", value.getString("ssid"));
        // The BSSID comes back normalised: dashes become colons and letters become lower case.
        assertEquals("0a:1b:2c:3d:4e:5f", value.getString("bssid"));
        assertEquals("ok", value.getString("status"));
    }

    @Test
    public void eachErrorStatusComesFromTheDeviceState() throws Exception {
        device(true, "0a:1b:2c:3d:4e:5f");
        call("WifiLocation", "performCommand", READ);
        // A denied request still gets a reply, carrying wifi-err-location-denied.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("wifi-err-location-denied", wifiStatus());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 02:00:00:00:00:00 gives no-location. A BSSID of only three groups, or one whose last
        // group has three characters, fails normalisation. A null BSSID means no network.
        String[][] cases = {{"02:00:00:00:00:00", "wifi-err-no-location"}, {"0a:1b:2c", "wifi-err-normalize"},
                {"0a:1b:2c:3d:4e:5f0", "wifi-err-normalize"}, {null, "wifi-err-no-network"}};
        for (String[] c : cases) {
            device(true, c[0]);
            call("WifiLocation", "performCommand", READ);
            // c[0] is the assertion message, so a failure names the BSSID that caused it.
            assertEquals(c[0], c[1], wifiStatus());
        }
        // Without the Wi-Fi feature, a valid BSSID still gives wifi-err-other.
        device(false, "0a:1b:2c:3d:4e:5f");
        call("WifiLocation", "performCommand", READ);
        assertEquals("wifi-err-other", wifiStatus());

        call("WifiLocation", "performCommand", "{\"type\":\"WRITE\",\"action\":\"WIFI_LOC\"}");
        // The whole reply is compared: a WRITE of WIFI_LOC gives status false with the error text.
        assertEquals("{\"status\":false,\"msg\":\"Wrong command arguments\"}", last().toString());
    }
}
