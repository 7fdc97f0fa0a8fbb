package com.pelviza.dimensions.enterprise.review.model

/**
 * Data class containing all review rules
 */
internal data class AppEventsConfig(
    val maxReviews: Int = 1,
    val rules: Set<AppEventRule> = setOf(AppEventRule("LOGIN", 10)))
