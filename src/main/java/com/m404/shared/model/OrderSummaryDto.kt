/*
 * Holds one order's summary as a kotlinx.serialization data class, mapping snake_case JSON keys to
 * camelCase properties through @SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, orderNumber and status lack defaults, so decoding fails when one of those keys is
 * missing, while every other key may be absent; cryptoAmount, expiresAt, expressType,
 * expressStatus and transaction then decode as null.
 */
@Serializable
data class OrderSummaryDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("crypto_amount") val cryptoAmount: Double? = null,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("shop_count") val shopCount: Int = 0,
    val shops: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("is_expired") val isExpired: Boolean = false,
    @SerialName("is_pending_payment") val isPendingPayment: Boolean = false,
    @SerialName("is_express_order") val isExpressOrder: Boolean = false,
    @SerialName("express_type") val expressType: String? = null,
    @SerialName("express_status") val expressStatus: String? = null,
    @SerialName("is_digital_order") val isDigitalOrder: Boolean = false,
    val transaction: OrderTransactionSummaryDto? = null,
)
