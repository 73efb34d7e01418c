/*
 * Holds one review as an admin sees it, decoded from snake_case JSON keys that SerialName maps
 * onto the properties, including hide status and any vendor reply.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent keys take the defaults, so a missing buyer or shop
 * name reads as "-".
 */
@Serializable
data class AdminReviewEmbeddedDto(
    val id: String,
    val rating: Int = 0,
    val title: String? = null,
    val comment: String? = null,
    @SerialName("buyer_username")
    val buyerUsername: String = "-",
    @SerialName("shop_name")
    val shopName: String = "-",
    @SerialName("shop_id")
    val shopId: String? = null,
    @SerialName("is_hidden")
    val isHidden: Boolean = false,
    @SerialName("hidden_reason")
    val hiddenReason: String? = null,
    @SerialName("is_anonymous")
    val isAnonymous: Boolean = false,
    @SerialName("vendor_reply")
    val vendorReply: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null
)
