package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shipping details of a vendor order; name is null when absent.
 */
@Serializable
data class ShippingInfoDto(
    val name: String? = null,
)
