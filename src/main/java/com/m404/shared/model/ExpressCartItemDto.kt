/*
 * Describes one express cart line as read from or written to JSON through kotlinx.serialization,
 * mapping snake_case keys onto Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, quantity or product; any other missing key takes its default value.
 */
@Serializable
data class ExpressCartItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    @SerialName("current_price") val currentPrice: Double = 0.0,
    @SerialName("has_price_changed") val hasPriceChanged: Boolean = false,
    @SerialName("line_total") val lineTotal: Double = 0.0,
    @SerialName("express_surcharge") val expressSurcharge: Double = 0.0,
    @SerialName("line_total_with_surcharge") val lineTotalWithSurcharge: Double = 0.0,
    val product: CartProductDto,
    val variant: ExpressCartVariantDto? = null,
    val zone: ExpressCartZoneDto? = null
)
