package com.pelviza.dimensions.enterprise.review.model

/**
 * Data class containing the review request metrics and event counts
 */
data class AppEventsMetrics(
    val version: Int = 1,
    val reviewsCount: Int = 0,
    val lastRequestDate: Long = 0L,
    val events: MutableMap<String, Int> = linkedMapOf())
