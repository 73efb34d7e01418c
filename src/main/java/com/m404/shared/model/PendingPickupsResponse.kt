/*
 * Decodes a JSON object's pending_pickups array into pendingPickups, giving an empty list when the
 * key is absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingPickupsResponse(
    @SerialName("pending_pickups") val pendingPickups: List<PendingPickupDto> = emptyList(),
)
