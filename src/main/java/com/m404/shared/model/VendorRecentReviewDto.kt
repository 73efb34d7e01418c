/*
 * Decodes one recent vendor review; only id is required, other fields default when absent, and
 * snake_case JSON keys map through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorRecentReviewDto(
    val id: String,
    val rating: Int = 0,
    val comment: String? = null,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("has_reply") val hasReply: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
