/*
 * Serializable category; products_count maps to productsCount, which defaults to 0, while id, name
 * and slug are required.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogCategoryDto(
    val id: Int,
    val name: String,
    val slug: String,
    @SerialName("products_count") val productsCount: Int = 0,
)
