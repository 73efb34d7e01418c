/*
 * Admin shop detail payload: decoding needs shop, while an absent vendor or recent_products falls
 * back to null or an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminShopDetailResponse(
    val shop: AdminShopDetailDto,
    val vendor: AdminShopVendorDto? = null,
    @SerialName("recent_products") val recentProducts: List<AdminShopProductDto> = emptyList()
)
