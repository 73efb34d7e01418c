/*
 * Pairs a shop's id with its name; both must be present when deserializing.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorDisputeShopDto(
    val id: String,
    val name: String,
)
