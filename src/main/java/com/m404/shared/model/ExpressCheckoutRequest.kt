package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request model for express checkout.
 */
@Serializable
data class ExpressCheckoutRequest(
    val currency: String,

    @SerialName("payment_method")
    val paymentMethod: String,

    @SerialName("delivery_instructions")
    val deliveryInstructions: String? = null,

    val notes: String? = null,

    @SerialName("use_referral_discount")
    val useReferralDiscount: Boolean = false,

    @SerialName("use_wallet_balance")
    val useWalletBalance: Boolean = false
)
