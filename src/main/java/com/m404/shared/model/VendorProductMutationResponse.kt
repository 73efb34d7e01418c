/*
 * Serializable reply carrying success, message and the JSON key product_id; absent fields decode
 * to false, empty text or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorProductMutationResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("product_id") val productId: String? = null
)
