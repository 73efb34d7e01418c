/*
 * Serializable SKU; only id is required, and absent fields decode to defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSkuDto(
    val id: Int,
    val price: Double = 0.0,
    val stock: Int = 0,
    val attributes: List<CatalogSkuAttributeDto> = emptyList()
)
