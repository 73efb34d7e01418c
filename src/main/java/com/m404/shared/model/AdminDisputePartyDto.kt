/*
 * Describes one dispute party; every key has a default, so even an empty JSON object decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminDisputePartyDto(
    val id: String? = null,
    val username: String = "-",
    @SerialName("created_at") val createdAt: String? = null
)
