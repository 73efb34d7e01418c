/*
 * Wraps a paginated shop listing under a single required shops key.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogShopsResponse(
    val shops: CatalogPaginatedShops,
)
