/*
 * Promo record for kotlinx serialization; omitted fields default to type "percentage", value zero
 * and a null shop_id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PromoDto(
    val id: String,
    val code: String,
    val type: String = "percentage",
    val value: Double = 0.0,
    @SerialName("shop_id") val shopId: String? = null
)
