/*
 * Stores app event config and metrics as Gson JSON strings under two fixed database keys, serving
 * as a PunchSyncListener. Each getter returns a default-constructed object when nothing is stored,
 * and each setter overwrites the earlier value.
 */
package com.pelviza.dimensions.enterprise.punch.sync

import com.google.gson.Gson
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig
import com.pelviza.dimensions.enterprise.review.model.AppEventsMetrics

internal open class AppEventsStore(private val dbManager: DatabaseManager, private val gson: Gson) : PunchSyncListener {
    companion object {
        const val EVENTS_CONFIG_KEY = "events_config"
        const val APP_EVENTS_METRICS_KEY = "app_events_metrics_key"
    }
    override fun saveMetrics(metrics: AppEventsMetrics) {
        dbManager.setValue(APP_EVENTS_METRICS_KEY, gson.toJson(metrics))
    }

    override fun getEventsConfig(): AppEventsConfig {
        val json: String = dbManager.getValue(EVENTS_CONFIG_KEY)
         // An empty string means nothing is stored yet, so the default object is returned without
         // calling Gson.
         return if (json.isEmpty()) {
            AppEventsConfig()
        } else {
            // If the stored JSON is malformed, Gson throws and the exception reaches the caller.
            gson.fromJson(json, AppEventsConfig::class.java)
        }
    }

    override fun setEventsConfig(config: AppEventsConfig) {
        dbManager.setValue(EVENTS_CONFIG_KEY, gson.toJson(config))
    }

    override fun getMetrics(): AppEventsMetrics {
        val json: String = dbManager.getValue(APP_EVENTS_METRICS_KEY)
        return if (json.isEmpty()) {
            AppEventsMetrics()
        } else {
            gson.fromJson(json, AppEventsMetrics::class.java)
        }
    }
}
