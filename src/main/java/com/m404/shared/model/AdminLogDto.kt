/*
 * Defines a kotlinx-serializable record whose snake_case JSON keys map to camelCase properties
 * through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id is required, so absent keys decode to "-", "" or null, and details holds arbitrary JSON
 * as an untyped JsonElement.
 */
@Serializable
data class AdminLogDto(
    val id: String,
    @SerialName("admin_username") val adminUsername: String = "-",
    @SerialName("admin_id") val adminId: String? = null,
    val action: String = "",
    @SerialName("target_type") val targetType: String? = null,
    @SerialName("target_id") val targetId: String? = null,
    val details: JsonElement? = null,
    @SerialName("ip_hash") val ipHash: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
