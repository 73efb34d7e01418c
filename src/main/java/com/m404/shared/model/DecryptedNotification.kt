package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decrypted notification data.
 */
@Serializable
data class DecryptedNotification(
    val type: String,
    val title: String = "",
    val body: String = "",
    val timestamp: String = "",
    @SerialName("thread_id") val threadId: String? = null,
    @SerialName("sender_username") val senderUsername: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    val status: String? = null,
    @SerialName("escrow_id") val escrowId: String? = null,
    @SerialName("dispute_id") val disputeId: String? = null,
)
