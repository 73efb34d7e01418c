package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Item state returned after a status change.
 */
@Serializable
data class VendorOrderItemStatusDto(
    val id: Int,
    val status: String = "",
)
