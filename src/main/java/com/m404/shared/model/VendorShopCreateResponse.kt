/*
 * Serializable result in which an absent success decodes as false and an absent shop as null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorShopCreateResponse(
    val success: Boolean = false,
    val shop: VendorShopDto? = null,
)
