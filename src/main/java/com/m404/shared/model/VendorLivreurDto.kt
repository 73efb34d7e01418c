/*
 * Models one livreur record for kotlinx.serialization, with snake_case JSON keys mapped to Kotlin
 * properties through @SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, username and display_name; any other absent key takes its default.
 */
@Serializable
data class VendorLivreurDto(
    val id: String,
    val username: String,
    @SerialName("display_name") val displayName: String,
    val phone: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("active_deliveries_count") val activeDeliveriesCount: Int = 0
)
