package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order creation body. Shipping fields stay null for a digital cart, email and pgp_key for a
 * physical one; null fields are left out of the JSON.
 */
@Serializable
data class CheckoutRequest(
    @SerialName("selected_currency") val selectedCurrency: String,
    val name: String? = null,
    val address: String? = null,
    val city: String? = null,
    @SerialName("postal_code") val postalCode: String? = null,
    val country: String? = null,
    val notes: String? = null,
    @SerialName("use_wallet_balance") val useWalletBalance: Boolean = false,
    val email: String? = null,
    @SerialName("pgp_key") val pgpKey: String? = null,
    @SerialName("zone_selections") val zoneSelections: Map<String, String>? = null,
)
