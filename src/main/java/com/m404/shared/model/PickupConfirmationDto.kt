/*
 * Holds one pickup confirmation record as it moves to and from JSON, mapping snake_case keys to
 * properties; confirmedAt and confirmedBy default to null, so JSON without them still decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresAt and confirmedAt stay as raw strings, so decoding does not check or parse them as
 * dates.
 */
@Serializable
data class PickupConfirmationDto(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("shop_id") val shopId: String,
    @SerialName("qr_token") val qrToken: String,
    @SerialName("short_code") val shortCode: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("confirmed_by") val confirmedBy: String? = null,
)
