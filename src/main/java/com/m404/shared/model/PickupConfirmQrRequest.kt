/*
 * Pickup confirmation by QR token; qr_token has no default, so decoding fails without it.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickupConfirmQrRequest(
    @SerialName("qr_token") val qrToken: String
)
