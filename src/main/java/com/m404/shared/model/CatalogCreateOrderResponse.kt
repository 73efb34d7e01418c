/*
 * Holds the create-order reply. Every field has a default, so a body missing keys still decodes,
 * with success false and the other fields null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogCreateOrderResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    @SerialName("order_id") val orderId: String? = null
)
