/*
 * Holds a product record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties and defaulting absent optional fields, and converts it to the smaller summary form.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug, title, shop and express lack defaults, so JSON missing any of them fails to
 * decode; stock becomes an Int through toInt when summarised, keeping only its low 32 bits.
 */
@Serializable
data class ExpressProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    val stock: Long = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("short_description") val shortDescription: String? = null,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val images: List<ExpressImageDto> = emptyList(),
    val shop: ExpressShopDto,
    val category: CategorySummaryDto? = null,
    val express: ExpressZoneInfoDto,
) {
    /** The product as a catalogue card shows it: its shop by name; the express zone stays out. */
    fun toProductSummary(): ProductSummaryDto = ProductSummaryDto(
        id = id, slug = slug, title = title, price = price, stock = stock.toInt(), isDigital = isDigital,
        primaryImageUrl = primaryImageUrl, thumbnailUrl = thumbnailUrl, shop = ShopSummaryDto(name = shop.name), category = category,
    )
}
