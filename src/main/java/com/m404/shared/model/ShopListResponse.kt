/*
 * Wraps one PaginatedShops page for serialization; a missing shops key decodes to a
 * default-constructed PaginatedShops().
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopListResponse(
    val shops: PaginatedShops = PaginatedShops()
)
