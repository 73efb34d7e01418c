/*
 * Serializable payload of a reason and a description; decoding requires both fields.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateDisputeRequest(
    val reason: String,
    val description: String
)
