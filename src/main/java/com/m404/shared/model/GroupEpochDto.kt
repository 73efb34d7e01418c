package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO epoch de groupe, avec son envelope de clé éventuelle.
 */
@Serializable
data class GroupEpochDto(
    val id: String,
    @SerialName("epoch_number") val epochNumber: Int,
    @SerialName("is_legacy")    val isLegacy: Boolean = false,
    @SerialName("created_at")   val createdAt: String? = null,
    val envelope: GroupKeyEnvelopeDto? = null
)
