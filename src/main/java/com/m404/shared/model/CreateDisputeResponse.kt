package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding an empty object yields success false and no dispute.
 */
@Serializable
data class CreateDisputeResponse(
    val success: Boolean = false,
    val dispute: CreatedDisputeDto? = null,
    val message: String? = null,
    val error: String? = null,
)
