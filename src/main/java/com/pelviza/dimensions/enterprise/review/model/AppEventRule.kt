package com.pelviza.dimensions.enterprise.review.model

import com.google.gson.annotations.SerializedName

/**
 * Data class that defines a
 * review rule for a specific event
 */
internal data class AppEventRule(
    @SerializedName("event")
    val eventId: String,
    @SerializedName("count")
    val count: Int)
