package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Wholesale shop shown at the top of its catalog page.
 */
@Serializable
data class CatalogShopDetailDto(
    val id: String,
    val name: String = "",
    val slug: String = "",
)
