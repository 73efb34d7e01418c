/*
 * Holds a shop and its rating summary for kotlinx.serialization JSON.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent rating keys decode as zero; id, name and slug are required.
 */
@Serializable
data class ReviewShopDto(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
)
