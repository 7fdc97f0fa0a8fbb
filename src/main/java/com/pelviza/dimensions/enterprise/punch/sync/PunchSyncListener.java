/*
 * Contract for reading and saving app event metrics and the events configuration, with non-null
 * values in both directions.
 */
package com.pelviza.dimensions.enterprise.punch.sync;

import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig;
import com.pelviza.dimensions.enterprise.review.model.AppEventsMetrics;

import org.jetbrains.annotations.NotNull;

public interface PunchSyncListener {
    @NotNull AppEventsMetrics getMetrics();
    @NotNull AppEventsConfig getEventsConfig();
    void setEventsConfig(@NotNull AppEventsConfig config);
    void saveMetrics(@NotNull AppEventsMetrics metrics);
}
