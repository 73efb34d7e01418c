/*
 * Holds the decoded product detail payload, mapping snake_case JSON keys and defaulting absent
 * fields to simple pricing, zero stock and empty lists. Only id, slug, title and shop must be
 * present. Helper members derive the shown price, whether variant choice applies, and typed price
 * tiers from a raw JSON field.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Serializable
data class ProductDetailDto(
    val id: String,
    val slug: String,
    val title: String,
    val description: String = "",
    val price: Double = 0.0,
    @SerialName("pricing_mode") val pricingMode: String = "simple",
    @SerialName("display_price") val displayPrice: Double? = null,
    @SerialName("price_label") val priceLabel: String? = null,
    val stock: Int = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("ships_from") val shipsFrom: String? = null,
    @SerialName("ships_to") val shipsTo: List<String> = emptyList(),
    @SerialName("weight_grams") val weightGrams: Int? = null,
    @SerialName("sales_count") val salesCount: Int = 0,
    val images: List<ProductImageDto> = emptyList(),
    val variants: List<ProductVariantDto> = emptyList(),
    val attributes: List<ProductAttributeDto> = emptyList(),
    val combinations: List<ProductCombinationDto> = emptyList(),
    val shop: ShopDetailDto,
    val category: CategoryDetailDto? = null,
    // Price tiers
    @SerialName("tier_type") val tierType: String? = null,
    @SerialName("price_tiers") val priceTiers: JsonElement? = null,
    @SerialName("is_slow_delivery") val isSlowDelivery: Boolean = false,
    @SerialName("strikethrough_price") val strikethroughPrice: Double? = null,
    @SerialName("created_at") val createdAt: String = "",
) {
    /**
     * Requires both "variants" mode and at least one attribute, so variants mode with an empty
     * attribute list counts as no variants.
     */
    fun hasVariants(): Boolean = pricingMode == "variants" && attributes.isNotEmpty()

    /**
     * In "variants" mode displayPrice wins, falling back to price when null: displayPrice null,
     * price 12.5 gives 12.5. Other modes ignore displayPrice.
     */
    val effectivePrice: Double get() = if (pricingMode == "variants") displayPrice ?: price else price

    /**
     * Checks presence only; a non-array priceTiers passes here, yet priceTierList still returns
     * empty.
     */
    fun hasPriceTiers(): Boolean = tierType != null && priceTiers != null

    // Decodes the tier array; anything else or a malformed payload yields an empty list
    val priceTierList: List<PriceTierDisplayDto>
        get() {
            val el = priceTiers ?: return emptyList()
            return try {
                // A new lenient Json is built on each read, so tier objects with extra keys still
                // decode.
                val json = Json { ignoreUnknownKeys = true }
                if (el is JsonArray)
                    json.decodeFromJsonElement(
                        ListSerializer(PriceTierDisplayDto.serializer()), el
                    )
                else emptyList()
            } catch (e: Exception) { emptyList() }
        }
}
