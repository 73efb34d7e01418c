/*
 * Serializable shop summary carrying three required strings: id, name and slug.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogShopSummaryDto(
    val id: String,
    val name: String,
    val slug: String
)
