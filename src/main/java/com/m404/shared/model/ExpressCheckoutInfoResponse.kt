/*
 * Carries the express checkout details as one JSON object: the cart, its validation result,
 * currency and rate maps, the flags and reasons for each payment option, wallet balances, referral
 * credits and pickup location. The snake_case JSON keys map to properties through @SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only cart has no default, so any other key missing from the JSON decodes to false, zero, empty,
 * null, or "delivery" for expressType.
 */
@Serializable
data class ExpressCheckoutInfoResponse(
    val cart: ExpressCheckoutCartDto,
    val validation: ValidationResult = ValidationResult(),
    val currencies: Map<String, String> = emptyMap(),
    val rates: Map<String, Double> = emptyMap(),
    @SerialName("supports_cash") val supportsCash: Boolean = false,
    @SerialName("supports_eur") val supportsEur: Boolean = false,
    @SerialName("supports_onsite") val supportsOnsite: Boolean = false,
    @SerialName("cash_unavailable_reason") val cashUnavailableReason: String? = null,
    @SerialName("onsite_unavailable_reason") val onsiteUnavailableReason: String? = null,
    @SerialName("wallet_balances") val walletBalances: Map<String, CheckoutWalletBalanceDto> = emptyMap(),
    @SerialName("referral_credits_available") val referralCreditsAvailable: Int = 0,
    @SerialName("express_type") val expressType: String = "delivery",
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
    @SerialName("pickup_description") val pickupDescription: String? = null
)
