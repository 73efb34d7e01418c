/*
 * Carries checkout data for kotlinx.serialization JSON: a required cart summary plus validation,
 * currency and rate maps, countries, an optional promo, a discount, referral credits, wallet
 * balances by key and a digital-cart flag.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except cart has a default, so JSON that omits those keys still decodes. The
 * snake_case keys are mapped by SerialName, and the other fields use their property names.
 */
@Serializable
data class CheckoutInfoResponse(
    val cart: CartSummaryDto,
    val validation: ValidationResult = ValidationResult(),
    val currencies: Map<String, String> = emptyMap(),
    val rates: Map<String, Double> = emptyMap(),
    val countries: List<CountryDto> = emptyList(),
    @SerialName("applied_promo") val appliedPromo: PromoDto? = null,
    val discount: Double = 0.0,
    @SerialName("referral_credits_available") val referralCreditsAvailable: Int = 0,
    @SerialName("wallet_balances") val walletBalances: Map<String, CheckoutWalletBalanceDto> = emptyMap(),
    @SerialName("is_digital_cart") val isDigitalCart: Boolean = false,
)
