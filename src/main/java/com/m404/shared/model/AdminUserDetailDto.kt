/*
 * Carries one user's details, with snake_case JSON keys mapped to properties through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON when decoding; pgpPublicKey holds only a
 * Boolean flag, not key text.
 */
@Serializable
data class AdminUserDetailDto(
    val id: String,
    val username: String,
    val role: String,
    @SerialName("totp_enabled") val totpEnabled: Boolean = false,
    @SerialName("pgp_public_key") val pgpPublicKey: Boolean = false,
    @SerialName("orders_count") val ordersCount: Int = 0,
    @SerialName("reviews_count") val reviewsCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
