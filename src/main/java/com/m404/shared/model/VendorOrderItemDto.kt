package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One line of a vendor order; the numeric id is what item status updates send.
 */
@Serializable
data class VendorOrderItemDto(
    val id: Int,
)
