/*
 * Serializable vendor record whose id and username default to null when missing.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminShopVendorDto(
    val id: String? = null,
    val username: String? = null
)
