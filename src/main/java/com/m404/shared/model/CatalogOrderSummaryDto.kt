package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One row of the vendor's catalog order list; only id is required.
 */
@Serializable
data class CatalogOrderSummaryDto(
    val id: String,
)
