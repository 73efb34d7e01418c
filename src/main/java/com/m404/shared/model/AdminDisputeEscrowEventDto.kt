/*
 * Holds one event record decoded from JSON, mapping snake_case keys; defaults let records with
 * missing keys still decode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The details values stay raw JsonElement, so nested values of any shape decode without a fixed
 * schema.
 */
@Serializable
data class AdminDisputeEscrowEventDto(
    val type: String = "",
    @SerialName("type_label")
    val typeLabel: String = "",
    @SerialName("actor_type")
    val actorType: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    val details: Map<String, JsonElement>? = null,
)
