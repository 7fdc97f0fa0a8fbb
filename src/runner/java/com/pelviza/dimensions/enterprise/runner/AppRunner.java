package com.pelviza.dimensions.enterprise.runner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app under Robolectric as Android would, opens MainActivity with
 * Cordova, then plays the script named by the "script" system property, one command a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView webView;
    private ShadowActivity.IntentForResult permissionRequest;
    private ShadowActivity.IntentForResult resultRequest;
    private ActivityController<? extends Activity> resultActivity;

    @Test
    public void run() throws Exception {
        start();
        String script = System.getProperty("script");
        List<String> lines = Files.readAllLines(Paths.get(script));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            command(words);
            settle(500);
        }
    }

    /** Starts the process the way Android does: providers, then the launcher activity. */
    private void start() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.adp.dimensions.enterprise.lifecycle-process");
        WFDimensions app = WFDimensions.getInstance();
        System.out.println("started: " + app.getClass().getSimpleName()
                + " (DEVICE_ROOTED=" + DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED") + ")");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        System.out.println("started: MainActivity, page " + webView.getUrl());
        for (PluginEntry entry : webView.getPluginManager().getPluginEntries()) {
            CordovaPlugin plugin = webView.getPluginManager().getPlugin(entry.service);
            System.out.println("plugin: " + entry.service + " -> " + plugin.getClass().getName());
        }
        settle(500);
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "plugin":
                plugin(words[1], words[2], words.length > 3 ? words[3] : "[]");
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "wifi":
                wifi(words);
                break;
            case "permission":
                permission(words[1].equals("grant"), words[2]);
                break;
            case "auth":
                auth(words);
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Calls the plug-in as Cordova's bridge does, printing each result its callback receives. */
    private void plugin(String feature, String action, String args) {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        CallbackContext callback = new CallbackContext(feature + action, webView) {
            private boolean finished;

            /** Like CallbackContext, drops a result after the one that finished the call. */
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println((finished ? "dropped (call already finished): " : "") + "result: status=" + PluginResult.StatusMessages[result.getStatus()]
                        + " message=" + result.getMessage() + " keep=" + result.getKeepCallback());
                finished |= !result.getKeepCallback();
            }
        };
        try {
            if (!plugin.execute(action, args, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (Exception e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, String.valueOf(e)));
        }
    }

    /**
     * The device's Wi-Fi: {@code wifi <ssid> <bssid>} connected, {@code wifi off} not connected,
     * {@code wifi none} no Wi-Fi hardware. The device reports what WifiManager.getConnectionInfo() would.
     */
    private void wifi(String[] words) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, !words[1].equals("none"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (words.length > 2) {
            shadowOf(info).setSSID(words[1]);
            shadowOf(info).setBSSID(words[2]);
        }
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Sets a permission as the user leaves it, answering the app's open request for it as the user would. */
    private void permission(boolean grant, String name) {
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(name);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(name);
        }
        String[] names = permissionRequest == null ? new String[0]
                : permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (java.util.Arrays.asList(names).contains(name)) {
            int[] results = new int[names.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(names[i]);
            }
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).receiveResult(permissionRequest.intent, Activity.RESULT_OK, answer);
            controller.resume();
            permissionRequest = null;
        }
    }

    /**
     * The sensor or lock screen answers the open BiometricPrompt: {@code auth ok}, {@code auth fail}
     * (not recognised, the prompt stays), {@code auth error <code> [<message>]} (e.g. 10 user cancel).
     */
    private void auth(String[] words) {
        switch (words[1]) {
            case "ok":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "fail":
                ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            default:
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
        }
    }

    /**
     * The activity manager's part: MainActivity pauses under the activity it starts for a result (the
     * permission dialog, or an activity of the app such as DeviceAuthenticationActivity, which is opened),
     * gets the result when that one finishes, and resumes.
     */
    private void activities() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            controller.pause();
            permissionRequest = started;
        } else if (started != null && started.intent.getComponent() != null) {
            System.out.println("started: " + started.intent.getComponent().getShortClassName());
            controller.pause();
            resultRequest = started;
            resultActivity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup();
        }
        if (resultActivity != null && resultActivity.get().isFinishing()) {
            resultActivity.pause();
            shadowOf(activity).receiveResult(resultRequest.intent, shadowOf(resultActivity.get()).getResultCode(), shadowOf(resultActivity.get()).getResultIntent());
            controller.resume();
            resultActivity.stop().destroy();
            resultActivity = null;
        }
    }

    /** Lets the main looper and the app's threads run for the given time. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            activities();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
