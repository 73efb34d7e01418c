/*
 * Serializable wrapper that nests one CatalogPaginatedOrders value in its orders property.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogOrdersResponse(
    val orders: CatalogPaginatedOrders
)
