package com.pelviza.dimensions.enterprise.runner;

import android.os.Looper;
import android.os.SystemClock;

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
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app under Robolectric as Android would, opens MainActivity with
 * Cordova, then plays the script named by the "script" system property, one command a line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private MainActivity activity;
    private CordovaWebView webView;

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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "com.adp.dimensions.enterprise.lifecycle-process");
        WFDimensions app = WFDimensions.getInstance();
        System.out.println("started: " + app.getClass().getSimpleName()
                + " (DEVICE_ROOTED=" + DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED") + ")");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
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
            case "reboot":
                // The device restarts: its uptime starts again, then the app's process starts.
                ShadowPausedSystemClock.reset();
                WFDimensions.getInstance().onCreate();
                System.out.println("rebooted: uptime " + SystemClock.elapsedRealtime() + " ms");
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Calls the plug-in as Cordova's bridge does, printing each result its callback receives. */
    private void plugin(String feature, String action, String args) {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        CallbackContext callback = new CallbackContext(feature + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("result: status=" + PluginResult.StatusMessages[result.getStatus()]
                        + " message=" + result.getMessage() + " keep=" + result.getKeepCallback());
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

    /** Lets the main looper and the app's threads run for the given time, as the device's clock. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
