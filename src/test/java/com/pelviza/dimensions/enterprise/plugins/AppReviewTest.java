/*
 * Tests the AppReview plug-in and ReviewRuleManager through PluginHost, sending commands with call
 * and reading replies with last(). Config writes and event counts only take effect once
 * AuthSettings is enabled. A rule with count 3 and maxReviews 2 launches the review flow on every
 * third PUNCH until two reviews have been launched.
 */
package com.pelviza.dimensions.enterprise.plugins;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.gson.Gson;
import com.pelviza.dimensions.enterprise.database.DatabaseManager;
import com.pelviza.dimensions.enterprise.punch.sync.AppEventsStore;
import com.pelviza.dimensions.enterprise.review.AuthSettings;
import com.pelviza.dimensions.enterprise.review.ReviewRuleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppReviewTest extends PluginHost {

    /**
     * At most two reviews, with one rule that fires after three PUNCH events.
     */
    private static final String CONFIG = "{\"maxReviews\":2,\"rules\":[{\"event\":\"PUNCH\",\"count\":3}]}";

    /** DatabaseManager is process-wide, so an earlier test's config and counts are still stored. */
    @Before
    public void clearStore() {
        DatabaseManager.getInstance().clearValue(AppEventsStore.EVENTS_CONFIG_KEY);
        DatabaseManager.getInstance().clearValue(AppEventsStore.APP_EVENTS_METRICS_KEY);
    }

    /**
     * Builds a WRITE command whose value is JSON-quoted into a string, so the plug-in receives the
     * config as text.
     */
    private static String write(String action, String value) {
        return "{\"type\":\"WRITE\",\"action\":\"" + action + "\",\"value\":" + org.json.JSONObject.quote(value) + "}";
    }

    /**
     * Reads back the stored config as the value string of the plug-in's reply.
     */
    private String readConfig() throws Exception {
        call("AppReview", "performCommand", "{\"type\":\"READ\",\"action\":\"APP_REVIEW_CONFIG\"}");
        return last().getString("value");
    }

    @Test
    public void configIsStoredAndEventsCountedOnlyWithTheSwitchOn() throws Exception {
        call("AppReview", "performCommand", write("APP_REVIEW_CONFIG", CONFIG));
        assertEquals("write successful", last().getString("msg"));
        // With the switch off the write still reports success, but the default config is what gets
        // read back.
        assertEquals("{\"maxReviews\":1,\"rules\":[{\"event\":\"LOGIN\",\"count\":10}]}", readConfig());

        AuthSettings.INSTANCE.setEnabled(true);
        call("AppReview", "performCommand", write("APP_REVIEW_CONFIG", CONFIG));
        assertEquals(CONFIG, readConfig());
        call("AppReview", "performCommand", write("APP_REVIEW_EVENT", "{\"name\":\"PUNCH\"}"));
        // One PUNCH has been counted and no review has been asked for yet.
        assertEquals("{\"version\":1,\"reviewsCount\":0,\"lastRequestDate\":0,\"events\":{\"PUNCH\":1}}",
                DatabaseManager.getInstance().getValue(AppEventsStore.APP_EVENTS_METRICS_KEY));
    }

    @Test
    public void aMetRuleLaunchesTheReviewFlowUpToMaxReviews() throws Exception {
        AuthSettings.INSTANCE.setEnabled(true);
        int[] launched = {0};
        // Counts launchReviewFlow calls before passing them on to FakeReviewManager.
        FakeReviewManager reviews = new FakeReviewManager(activity) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                launched[0]++;
                return super.launchReviewFlow(activity, info);
            }
        };
        Gson gson = new Gson();
        ReviewRuleManager rules = new ReviewRuleManager(activity, reviews, new AppEventsStore(DatabaseManager.getInstance(), gson));
        rules.updateConfig(gson.fromJson(CONFIG, com.pelviza.dimensions.enterprise.review.model.AppEventsConfig.class));
        // The launch count expected after each of nine events: the 3rd and 6th PUNCH launch a
        // review, and the 9th is held back by maxReviews 2.
        int[] expected = {0, 0, 1, 1, 1, 2, 2, 2, 2};
        for (int i = 0; i < expected.length; i++) {
            rules.onEvent("PUNCH");
            // Idles the main looper so the review tasks complete before the count is checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("event " + i, expected[i], launched[0]);
        }
    }
}
