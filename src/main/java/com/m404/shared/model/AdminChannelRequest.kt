package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Create/update body for an admin channel; a null slug or description is sent as null.
 */
@Serializable
data class AdminChannelRequest(
    val name: String,
    val slug: String? = null,
    val description: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_mandatory") val isMandatory: Boolean = false,
)
