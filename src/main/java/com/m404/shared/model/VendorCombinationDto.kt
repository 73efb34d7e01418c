/*
 * Describes one option combination with its price, stock, active flag and optional cost, for
 * kotlinx serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to that default.
 */
@Serializable
data class VendorCombinationDto(
    val combination: Map<String, String> = emptyMap(),
    val price: Double = 0.0,
    val stock: Int = 0,
    @SerialName("is_active")
    val isActive: Boolean = true,
    @SerialName("cost_price")
    val costPrice: Double? = null
)
