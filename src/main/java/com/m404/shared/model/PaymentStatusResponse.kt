/*
 * Decoded payment status reply in which order_status is required, while a missing transaction
 * decodes as null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusResponse(
    @SerialName("order_status") val orderStatus: String,
    val transaction: TransactionInfoDto? = null
)
