/*
 * Serializable request body carrying one emoji for a reaction.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val emoji: String,
)
