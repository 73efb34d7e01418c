/*
 * Holds the serializable result of a pickup confirmation; absent fields decode as false or null,
 * and orderNumber maps to "order_number".
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickupConfirmResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    @SerialName("order_number") val orderNumber: String? = null
)
