/*
 * Carries optional livreur changes: every field defaults to null, and two use snake_case JSON
 * keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorLivreurUpdateRequest(
    @SerialName("display_name") val displayName: String? = null,
    val password: String? = null,
    val phone: String? = null,
    @SerialName("is_active") val isActive: Boolean? = null,
)
