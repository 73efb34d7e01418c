/*
 * Carries the currency and optional shipping details for a create-order request, with shipping
 * serialized under the key shipping_info.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogCreateOrderRequest(
    val currency: String,
    @SerialName("shipping_info") val shippingInfo: String? = null
)
