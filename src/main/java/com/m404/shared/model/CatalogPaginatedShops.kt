package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of wholesale shops with its page bounds.
 */
@Serializable
data class CatalogPaginatedShops(
    val data: List<CatalogShopDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
)
