/*
 * Serializable shop payment-method record whose snake_case JSON keys map onto camelCase
 * properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty, false or zero.
 */
@Serializable
data class PaymentMethodShopDto(
    val name: String = "",
    @SerialName("eur_eligible") val eurEligible: Boolean = false,
    @SerialName("has_cash_zones") val hasCashZones: Boolean = false,
    @SerialName("cash_zone_count") val cashZoneCount: Int = 0,
)
