/*
 * Holds one escrow record for an admin dispute view, decoded by kotlinx.serialization with
 * snake_case JSON keys mapped through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any key absent from the JSON takes its default, so orderNumber shows "-"
 * and both timestamps stay null.
 */
@Serializable
data class AdminDisputeEscrowDto(
    val id: String,
    val amount: Double = 0.0,
    val currency: String = "",
    @SerialName("vendor_amount") val vendorAmount: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    val status: String = "",
    @SerialName("order_number") val orderNumber: String = "-",
    @SerialName("tracking_added_at") val trackingAddedAt: String? = null,
    @SerialName("auto_release_at") val autoReleaseAt: String? = null
)
