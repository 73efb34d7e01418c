/*
 * Describes an escrow record deserialized with kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; absent fields decode to empty, zero or null defaults.
 */
@Serializable
data class VendorOrderEscrowDto(
    val id: String,
    val status: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    @SerialName("vendor_amount") val vendorAmount: Double = 0.0,
    @SerialName("auto_release_at") val autoReleaseAt: String? = null,
    @SerialName("released_at") val releasedAt: String? = null
)
