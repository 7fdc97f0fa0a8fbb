/*
 * Robolectric tests of application start-up. The application classes nested here override onCreate
 * to prepare the device before WFDimensions runs its own start-up, and each test picks one through
 * @Config: LeftoverTempApp by default, RootedApp for one test. The tests then read what start-up
 * left behind: the DEVICE_ROOTED value in DatabaseManager, the default notification channel, the
 * removed temp file, the message bus's delivery and the Cordova plug-ins MainActivity registers.
 */
package com.pelviza.dimensions.enterprise;

import android.app.NotificationManager;

import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.message.AppLaunchMessage;
import com.pelviza.dimensions.enterprise.message.Message;
import com.pelviza.dimensions.enterprise.message.MessageSubscriber;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.LeftoverTempApp.class)
public class AppStartTest {

    /** Leaves a file in the temp folder before the app starts, as an earlier run would. */
    public static class LeftoverTempApp extends WFDimensions {
        /**
         * Static so the test can check the file after start-up; it is set anew each time this
         * application is created.
         */
        static File leftover;

        @Override
        public void onCreate() {
            // The file must exist before super.onCreate() runs; createNewFile returning false
            // means it already existed, which fails the setup.
            leftover = createTempFile("leftover.tmp");
            try {
                assertTrue(leftover.createNewFile());
            } catch (java.io.IOException e) {
                // onCreate cannot throw the checked exception, so it becomes a test failure.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    /** A device whose build is signed with test keys, as a rooted one's often is. */
    public static class RootedApp extends WFDimensions {
        @Override
        public void onCreate() {
            // Set before super.onCreate() so the tags are in place when start-up decides the
            // DEVICE_ROOTED value.
            ShadowBuild.setTags("test-keys");
            super.onCreate();
        }
    }

    /** A subscriber that is not public, as one in another package may be; it leaves the bus when it hears the launch. */
    static class LaunchListener implements MessageSubscriber {
        /**
         * With the unsubscribe in onMessage, this must stay at one however many launches are
         * posted.
         */
        int heard;

        @Override
        public List<Class<? extends Message>> getMessageTypes() {
            return List.of(AppLaunchMessage.class);
        }

        /**
         * Package-private, so the bus must reach it without public access.
         */
        void onMessage(AppLaunchMessage message) {
            heard++;
            // Unsubscribing during delivery changes the bus's subscriber list while a post is
            // walking it.
            WFDimensions.getInstance().unsubscribe(this);
        }
    }

    @Test
    @Config(application = RootedApp.class)
    public void aRootedDeviceIsStoredAsRooted() {
        assertEquals("true", DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED"));
    }

    @Test
    public void theBusReachesSubscribersThatAreNotPublicAndLetsThemLeaveWhileItPosts() {
        LaunchListener first = new LaunchListener();
        LaunchListener second = new LaunchListener();
        WFDimensions.getInstance().subscribe(first);
        WFDimensions.getInstance().subscribe(second);
        // Two launches are posted: the first reaches both listeners, which each leave during it,
        // so the second reaches neither. A count of 2 would mean an unsubscribe did not take
        // effect; a count of 0 for second would mean it was skipped when first left.
        WFDimensions.getInstance().postMessage(new AppLaunchMessage(System.currentTimeMillis(), 0));
        WFDimensions.getInstance().postMessage(new AppLaunchMessage(System.currentTimeMillis(), 0));
        assertEquals(1, first.heard);
        assertEquals(1, second.heard);
    }

    @Test
    public void appStartsAndMainActivityLoadsThePlugins() throws Exception {
        WFDimensions app = WFDimensions.getInstance();
        // This test runs under LeftoverTempApp, whose build tags are untouched, so the flag is
        // "false".
        assertEquals("false", DatabaseManager.getInstance().getStringOrEmpty("DEVICE_ROOTED"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(com.adp.dimensions.enterprise.R.string.default_notification_channel_id)));
        assertFalse(LeftoverTempApp.leftover.exists());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is read by reflection to reach the web view's plug-in manager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        // Each feature name must map to the class of the same simple name in the plugins package.
        for (String feature : new String[]{"Utilities", "DatabaseAccess", "WifiLocation", "AppReview", "LocalAuth"}) {
            assertEquals("com.pelviza.dimensions.enterprise.plugins." + feature,
                    webView.getPluginManager().getPlugin(feature).getClass().getName());
        }
    }
}
