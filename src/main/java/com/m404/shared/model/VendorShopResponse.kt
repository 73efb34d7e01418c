/*
 * Says whether a vendor has a shop and carries that shop; missing keys decode to false and null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorShopResponse(
    @SerialName("has_shop")
    val hasShop: Boolean = false,
    val shop: VendorShopDto? = null,
)
