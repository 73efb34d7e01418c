package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A dispute the current user has opened.
 */
@Serializable
data class CreatedDisputeDto(
    val id: String,
    val status: String = "",
    val reason: String = "",
    val description: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
