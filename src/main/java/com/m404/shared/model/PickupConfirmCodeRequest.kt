/*
 * Serializable pickup confirmation request carrying one required field, written to JSON as
 * short_code.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickupConfirmCodeRequest(
    @SerialName("short_code") val shortCode: String
)
