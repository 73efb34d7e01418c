package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filters the server applied to a catalog query; every key is optional.
 */
@Serializable
data class CatalogActiveFilters(
    val q: String? = null,
    val category: String? = null,
    @SerialName("price_min") val priceMin: String? = null,
    @SerialName("price_max") val priceMax: String? = null,
    @SerialName("ships_from") val shipsFrom: String? = null,
    val type: String? = null,
    val shop: String? = null,
    val sort: String? = null,
)
