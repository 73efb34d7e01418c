/*
 * Carries one poll result: new and edited messages, read and delivery receipts, typing users and
 * reaction updates, mapped from snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload that omits any key still decode, leaving that field empty.
 */
@Serializable
data class UnifiedPollResponse(
    val messages: List<UnifiedMessageDto> = emptyList(),
    @SerialName("read_receipts") val readReceipts: List<ReadReceiptDto> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("typing_users") val typingUsers: List<TypingUserDto> = emptyList(),
    @SerialName("delivery_receipts") val deliveryReceipts: List<DeliveryReceiptDto> = emptyList(),
    @SerialName("edited_messages") val editedMessages: List<UnifiedMessageDto> = emptyList(),
    @SerialName("reaction_updates") val reactionUpdates: List<ReactionUpdateDto> = emptyList(),
)
