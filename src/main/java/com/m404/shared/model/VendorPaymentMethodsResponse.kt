package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes as no methods and no shop.
 */
@Serializable
data class VendorPaymentMethodsResponse(
    @SerialName("payment_methods") val paymentMethods: List<PaymentMethodDto> = emptyList(),
    val shop: PaymentMethodShopDto? = null,
)
