/*
 * Helpers shared by the tests: resetting the database singletons between tests, opening
 * MainActivity and reaching its Cordova web view, calling plug-ins as the bridge would, and
 * waiting on conditions. call and await both idle the Robolectric main looper, since work the app
 * posts there runs only when the test drives it.
 */
package com.pelviza.dimensions.enterprise;

import android.os.Looper;

import com.pelviza.dimensions.enterprise.database.DatabaseHelper;
import com.pelviza.dimensions.enterprise.database.ServerDatabase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: fresh databases, MainActivity's plug-ins and their replies. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The database helpers are process singletons that outlive a test's application. */
    public static void freshDatabases() throws Exception {
        // setInstanceForTest is called inside unit-test mode, which is turned off right after.
        WFDimensions.getInstance().enableUnitTestMode();
        ServerDatabase.setInstanceForTest(null);
        WFDimensions.getInstance().disableUnitTestMode();
        // INSTANCES is a static map, read with get(null) and cleared, so the next access builds
        // new helpers.
        Field helpers = DatabaseHelper.class.getDeclaredField("INSTANCES");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }

    public static CordovaWebView openMainActivity() throws Exception {
        return webView(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public static CordovaWebView webView(MainActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /** Calls the plug-in as Cordova's bridge does; gives the messages of the results received. */
    public static List<String> call(CordovaWebView webView, String feature, String action, String args) throws Exception {
        List<String> messages = new ArrayList<>();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        CallbackContext callback = new CallbackContext(feature, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                messages.add(result.getMessage());
            }
        };
        // execute returning false means the plug-in does not know the action, recorded as the
        // message INVALID_ACTION.
        if (!plugin.execute(action, args, callback)) {
            messages.add("INVALID_ACTION");
        }
        // The looper is idled only on the main thread, so answers posted there are in the list on
        // return; from another thread the list may still be empty.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages;
    }

    /** Runs the main looper, the app's threads working meanwhile, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 tries, 50 ms apart, about ten seconds; the check after the loop turns a
        // timeout into a test failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
