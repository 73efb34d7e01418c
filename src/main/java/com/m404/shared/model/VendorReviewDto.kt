package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Review of a vendor. [buyerUsername] is nullable, and the vendor can
 * post a [vendorReply].
 */
@Serializable
public data class VendorReviewDto(
    val id: String,
    val rating: Int = 0,
    val title: String? = null,
    val comment: String? = null,
    @SerialName("is_anonymous") val isAnonymous: Boolean = false,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("order_number") val orderNumber: String? = null,
    @SerialName("vendor_reply") val vendorReply: String? = null,
    @SerialName("vendor_replied_at") val vendorRepliedAt: String? = null,
    @SerialName("created_at") val createdAt: String,
)
