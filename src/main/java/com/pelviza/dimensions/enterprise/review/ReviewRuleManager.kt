/*
 * Decides when to request a Play in-app review by counting app events against rules held in the
 * data store. onEvent adds to the stored count for an event, and once that event's rule count is
 * reached while fewer than maxReviews requests have been made, it records a request and starts the
 * review flow. updateConfig and onEvent do nothing while AuthSettings.INSTANCE.enabled is false.
 */
package com.pelviza.dimensions.enterprise.review

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.gms.tasks.Task
import com.pelviza.dimensions.enterprise.punch.sync.PunchSyncListener
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig
import java.lang.ref.WeakReference

internal open class ReviewRuleManager(
	activity: Activity,
	private val reviewManager: ReviewManager,
	private val appReviewDataStore: PunchSyncListener
) : AuthSettings {
	/**
	 * Held weakly because the review callback runs later; if the activity is gone by then, no flow
	 * is launched.
	 */
	private val activityRef = WeakReference(activity)
	private var config: AppEventsConfig

	init {
        config = appReviewDataStore.eventsConfig
	}

	/**
	 * Reload the review configuration from the data store
	 */
	override fun reloadConfig(): AppEventsConfig {
			config = appReviewDataStore.eventsConfig
			return config
		}

	/**
	 * Ask for review flow on demand
	 */
	private fun showReviewFlow() {
		Logs.info("ReviewRuleManager: show review called")
		val request = reviewManager.requestReviewFlow()
		request.addOnCompleteListener { task: Task<ReviewInfo> ->
			if (task.isSuccessful) {
				val activity = activityRef.get()
				if (activity != null) {
					val flow = reviewManager.launchReviewFlow(activity, task.result)
					flow.addOnCompleteListener {
						Logs.info("ReviewRuleManager: AppReview request flow completed with " + (if (it.isSuccessful) "success" else "fail"))
					}
				}
			} else Logs.error("ReviewRuleManager::AppReview request flow failed")
		}
	}

	override fun updateConfig(config: AppEventsConfig) {
		if (!AuthSettings.INSTANCE.enabled) return
		this.config = config
		appReviewDataStore.eventsConfig = config
	}

	/**
	 * A new event has been triggered, count this event and check if enough to request review flow.
	 * @param eventId one of the event ids that has been configured using the [ReviewRuleManager.updateConfig]
	 */
	override fun onEvent(eventId: String) {
		if (!AuthSettings.INSTANCE.enabled) return
		val metrics = appReviewDataStore.metrics
		// With the default config (LOGIN at 10, maxReviews 1), the tenth LOGIN raises reviewsCount
		// to 1, and later LOGINs never pass the reviewsCount check again.
		val eventCount = (metrics.events[eventId] ?: 0) + 1
		val maxCount = config.rules.firstOrNull { it.eventId == eventId }?.count ?: 0
		metrics.events[eventId] = eventCount
		if (eventCount >= maxCount && config.maxReviews > metrics.reviewsCount)
			// The saved copy clears every event count, and also() starts the review flow before
			// the save happens.
			appReviewDataStore.saveMetrics(
				metrics.copy(
					reviewsCount = metrics.reviewsCount + 1,
					lastRequestDate = System.currentTimeMillis(),
					events = linkedMapOf()
				).also { showReviewFlow() }
			)
		else
			appReviewDataStore.saveMetrics(metrics)
	}

	private companion object {
		const val TAG = "ReviewRuleManager"
	}
}
