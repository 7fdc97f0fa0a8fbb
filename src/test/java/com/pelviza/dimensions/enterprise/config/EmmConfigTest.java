/*
 * Checks through Robolectric how the app reacts to managed app restrictions. setUp starts
 * MainActivity with a Play services package registered. push sets restrictions on the
 * RestrictionsManager shadow and broadcasts the change. The test then reads back the stored
 * EMM_CONFIG, the server credentials, the next started activity and the registered LogoutReceiver
 * filters. Order matters: a session and credentials are stored before the first push so their
 * reset can be seen, and the logout receiver only changes after backgroundAndForeground cycles the
 * activity.
 */
package com.pelviza.dimensions.enterprise.config;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.pelviza.dimensions.enterprise.MainActivity;
import com.pelviza.dimensions.enterprise.TestSupport;
import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.broadcastreceiver.LogoutReceiver;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmmConfigTest {

    private WFDimensions app;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        app = WFDimensions.getInstance();
        // Registers a package under the Play services name with the package manager shadow before
        // the activity is built.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Sets up the lifecycle-process content provider by hand, so ProcessLifecycleOwner is
        // initialized before MainActivity is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.adp.dimensions.enterprise.lifecycle-process");
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the activities started during setup, so getNextStartedActivity in the test only
        // sees those started by a push.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Sets one fixed tenant URL and organizational flag plus the given logout action, broadcasts
     * ACTION_APPLICATION_RESTRICTIONS_CHANGED, then idles the main looper so the handlers run
     * before the caller asserts; the test passes an empty action for the case with no logout
     * receiver.
     */
    private void push(String logoutAction) {
        Bundle restrictions = new Bundle();
        restrictions.putString("tenantUrl", "https://one.test");
        restrictions.putBoolean("isOrganizationalDevice", true);
        restrictions.putString("appLogoutIntent", logoutAction);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pauses and stops the activity, lets one second of main-looper time pass, then starts and
     * resumes it; the test expects the logout receiver to be re-registered only on this return to
     * the foreground.
     */
    private void backgroundAndForeground() {
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the first action of each registered LogoutReceiver's filter; an empty list means no
     * LogoutReceiver is registered.
     */
    private List<String> logoutActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof LogoutReceiver) {
                actions.add(wrapper.getIntentFilter().getAction(0));
            }
        }
        return actions;
    }

    @Test
    public void changedConfigurationIsStoredResetsTheSignInAndSetsTheLogoutReceiver() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        // Stores a session through the page's DatabaseAccess bridge and credentials for realm1, so
        // the first push has a sign-in to reset.
        TestSupport.call(TestSupport.webView(activity.get()), "DatabaseAccess", "setStringValues", "[\"CURRENT_SESSION\",\"{\\\"userName\\\":\\\"ann\\\",\\\"personName\\\":\\\"Ann\\\",\\\"serverUrl\\\":\\\"https://one.test\\\",\\\"personId\\\":\\\"101\\\",\\\"offlineUser\\\":false,\\\"mobileExtras\\\":{}}\"]");
        db.setServerCredentials("realm1", new OAuthCredentialBean("id", "secret", "key"));

        push("");
        JSONObject stored = new JSONObject(db.getStringOrEmpty("EMM_CONFIG"));
        assertEquals("https://one.test", stored.getString("tenantUrl"));
        assertTrue(stored.getBoolean("isOrganizationalDevice"));
        assertFalse(db.getServerCredentials("realm1").isValid());
        assertEquals("wfdimensions://emm", shadowOf(app).getNextStartedActivity().getDataString());

        // Pushing identical restrictions again starts no activity, so only a changed configuration
        // resets the sign-in.
        push("");
        assertNull(shadowOf(app).getNextStartedActivity());

        // The logout receiver follows the configured action from the next return to the foreground.
        push("com.example.LOGOUT");
        backgroundAndForeground();
        assertEquals(List.of("com.example.LOGOUT"), logoutActions());

        push("com.example.SIGN_OUT");
        backgroundAndForeground();
        assertEquals(List.of("com.example.SIGN_OUT"), logoutActions());

        // An empty action leaves no LogoutReceiver registered after the next return to the
        // foreground.
        push("");
        backgroundAndForeground();
        assertTrue(logoutActions().isEmpty());
    }
}
