/*
 * Earning record for kotlinx serialization; every field has a default, so decoding accepts input
 * that omits any key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties map to snake_case keys, and only orderId may be null.
 */
@Serializable
data class EarningEntryDto(
    val id: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val date: String = "",
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("referred_username") val referredUsername: String = ""
)
