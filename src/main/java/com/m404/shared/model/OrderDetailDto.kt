/*
 * Holds one order's full detail as decoded from JSON by kotlinx.serialization, with each
 * @SerialName mapping a snake_case key to its camelCase property and nested DTOs carrying the
 * items, status history, transaction, express and digital download data.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, order_number and status have no default, so the generated decoder rejects a payload
 * that lacks any of them. Every other absent key falls back to its default: 0.0 for amounts, false
 * for flags, an empty list or null. The can_* and is_* flags are taken as sent, not worked out
 * from status or timestamps here. The time fields, such as expires_at and paid_at, stay unparsed
 * strings, while remaining_seconds is a Double, so a fractional count decodes without loss.
 */
@Serializable
data class OrderDetailDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    val subtotal: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    @SerialName("discount_amount") val discountAmount: Double = 0.0,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("crypto_amount") val cryptoAmount: Double? = null,
    @SerialName("crypto_rate") val cryptoRate: Double? = null,
    @SerialName("payment_address") val paymentAddress: String? = null,
    val notes: String? = null,
    @SerialName("promo_code") val promoCode: OrderPromoCodeDto? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("remaining_seconds") val remainingSeconds: Double = 0.0,
    @SerialName("is_expired") val isExpired: Boolean = false,
    @SerialName("is_pending_payment") val isPendingPayment: Boolean = false,
    @SerialName("is_express_order") val isExpressOrder: Boolean = false,
    @SerialName("express_type") val expressType: String? = null,
    @SerialName("has_express_items") val hasExpressItems: Boolean = false,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val items: List<OrderItemDetailDto> = emptyList(),
    @SerialName("status_history") val statusHistory: List<OrderStatusHistoryDto> = emptyList(),
    val transaction: TransactionInfoDto? = null,
    @SerialName("express_assignment") val expressAssignment: OrderExpressAssignmentDto? = null,
    @SerialName("can_mark_received") val canMarkReceived: Boolean = false,
    @SerialName("has_holding_escrows") val hasHoldingEscrows: Boolean = false,
    @SerialName("can_confirm_delivery") val canConfirmDelivery: Boolean = false,
    @SerialName("can_confirm_express") val canConfirmExpress: Boolean = false,
    @SerialName("can_cancel_express") val canCancelExpress: Boolean = false,
    @SerialName("can_be_reviewed") val canBeReviewed: List<OrderReviewableShopDto> = emptyList(),
    @SerialName("can_be_disputed") val canBeDisputed: List<OrderReviewableShopDto> = emptyList(),
    @SerialName("is_digital_order") val isDigitalOrder: Boolean = false,
    @SerialName("digital_delivery_status") val digitalDeliveryStatus: String? = null,
    @SerialName("digital_delivery_sent_at") val digitalDeliverySentAt: String? = null,
    @SerialName("digital_downloads") val digitalDownloads: List<DigitalDownloadDto> = emptyList(),
)
