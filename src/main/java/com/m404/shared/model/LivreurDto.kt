/*
 * Carries one account's id, username, display name, optional shop and active flag; a JSON object
 * lacking shop_name decodes it as null, and one lacking is_active decodes it as true.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivreurDto(
    val id: String,
    val username: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("shop_name") val shopName: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
