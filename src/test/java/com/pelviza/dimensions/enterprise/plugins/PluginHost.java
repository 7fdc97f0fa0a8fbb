/*
 * Base for Robolectric plug-in tests. Before each test it builds MainActivity with setup() and
 * reads the web view from CordovaActivity's appView field by reflection. Subclasses then call a
 * plug-in's execute through call(), with a CallbackContext that records every PluginResult in
 * results instead of sending it to the page. last() parses the newest recorded message, and
 * until() runs the main looper while polling a condition.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.os.Looper;

import com.pelviza.dimensions.enterprise.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens MainActivity on the started app (without the process lifecycle, which outlives a test) and calls plug-ins as Cordova's bridge does. */
abstract class PluginHost {

    MainActivity activity;
    /**
     * Kept in the order the plug-ins report and never cleared. JUnit creates a new instance for
     * each test method, so every test starts with an empty list.
     */
    final List<PluginResult> results = new ArrayList<>();
    private CordovaWebView webView;

    @Before
    public void startApp() throws Exception {
        activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // setAccessible lets the test read appView whatever its declared visibility, and with it
        // the web view's plug-in manager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    boolean call(String feature, String action, Object... args) throws Exception {
        CallbackContext callback = new CallbackContext(feature + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // The varargs become a JSON array string, the form the bridge passes. The return value is
        // execute's own answer: false means the plug-in did not take the action. An unknown
        // feature makes getPlugin return null, and this line then throws.
        return webView.getPluginManager().getPlugin(feature).execute(action, new JSONArray(args).toString(), callback);
    }

    /** The last result's message as JSON. */
    JSONObject last() throws Exception {
        // Throws an index exception when no result has been recorded yet.
        return new JSONObject(results.get(results.size() - 1).getMessage());
    }

    /** Runs the main looper, the app's threads working meanwhile, until the condition holds. */
    void until(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        // At most 250 rounds of 20 ms, about 5 seconds, before the assertion below fails.
        for (int i = 0; i < 250 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }
}
