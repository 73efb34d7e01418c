package com.m404.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Messaging-specific semantic colors.
 */
data class MessagingColors(
    // Message bubbles
    val messageOwn: Color,
    val messageOther: Color,
    val messageSelected: Color,
    val messageDeleted: Color,
    // Text hierarchy
    val timestampText: Color,
    val secondaryText: Color,
    val linkText: Color,
    // Status indicators
    val onlineIndicator: Color,
    val offlineIndicator: Color,
    val typingIndicator: Color,
    val unreadBadge: Color,
    val onUnreadBadge: Color,
    // E2E encryption status
    val e2eIndicator: Color,
    val e2eGroupIndicator: Color,
    val noEncryptionIndicator: Color,
    // Message delivery status
    val statusSent: Color,
    val statusDelivered: Color,
    val statusRead: Color,
    // Reactions
    val reactionBackground: Color,
    val reactionBackgroundOwn: Color,
)
