package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so AdminChannelDto() is valid and absent keys still decode.
 */
@Serializable
data class AdminChannelDto(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val description: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_mandatory") val isMandatory: Boolean = false,
)
