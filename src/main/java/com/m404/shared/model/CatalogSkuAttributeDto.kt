/*
 * Serializable attribute and value string pair, held in lists by CatalogSkuDto.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSkuAttributeDto(
    val attribute: String,
    val value: String
)
