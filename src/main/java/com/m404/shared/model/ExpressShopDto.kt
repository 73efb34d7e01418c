/*
 * Holds a shop's id, name, slug and average rating for kotlinx serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing rating_avg key decodes as 0.0.
 */
@Serializable
data class ExpressShopDto(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
)
