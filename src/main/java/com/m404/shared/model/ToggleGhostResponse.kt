/*
 * Carries a required ghost flag, serialized under the JSON key "is_ghost".
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToggleGhostResponse(
    @SerialName("is_ghost") val isGhost: Boolean,
)
