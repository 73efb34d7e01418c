/*
 * Reports whether a shop update succeeded, with the shop; missing keys decode to false and null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorShopUpdateResponse(
    val success: Boolean = false,
    val shop: VendorShopDto? = null,
)
