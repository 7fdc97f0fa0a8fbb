package com.pelviza.dimensions.enterprise.punch.sync;

import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig;
import com.pelviza.dimensions.enterprise.review.model.AppEventsMetrics;

import org.jetbrains.annotations.NotNull;

/**
 * Every value here is annotated NotNull, so implementations must neither return nor pass null.
 */
public interface PunchSyncListener {
    @NotNull AppEventsMetrics getPunchRecord();
    @NotNull AppEventsConfig getPunchRecordList();
    void setPunchRecordList(@NotNull AppEventsConfig punchRecordList);
    void onPunch(@NotNull AppEventsMetrics record);
}
