/*
 * Holds a shop's name, slug and rating figures; the rating fields map to snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to those defaults.
 */
@Serializable
data class ContactShopDto(
    val name: String = "",
    val slug: String = "",
    @SerialName("rating_avg")    val ratingAvg: Double? = null,
    @SerialName("rating_count")  val ratingCount: Int = 0,
)
