package com.m404.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Dark messaging colors — jewel-tone accent on deep dark surfaces.
 */
val DarkMessagingColors =
    MessagingColors(
        messageOwn = Color(0xFF7C3AED).copy(alpha = 0.2f),
        messageOther = Color(0xFF252547),
        messageSelected = Color(0xFF7C3AED).copy(alpha = 0.35f),
        messageDeleted = Color(0xFF1A1A2E).copy(alpha = 0.5f),
        timestampText = Color(0xFFF0F0F5).copy(alpha = 0.6f),
        secondaryText = Color(0xFFF0F0F5).copy(alpha = 0.7f),
        linkText = Color(0xFF7C3AED),
        onlineIndicator = Color(0xFF22C55E),
        offlineIndicator = Color(0xFF6B7280),
        typingIndicator = Color(0xFF7C3AED).copy(alpha = 0.8f),
        unreadBadge = Color(0xFFFF6B6B),
        onUnreadBadge = Color.White,
        e2eIndicator = Color(0xFF10B981),
        e2eGroupIndicator = Color(0xFF06B6D4),
        noEncryptionIndicator = Color(0xFFF59E0B),
        statusSent = Color(0xFFF0F0F5).copy(alpha = 0.4f),
        statusDelivered = Color(0xFFF0F0F5).copy(alpha = 0.6f),
        statusRead = Color(0xFF7C3AED),
        reactionBackground = Color(0xFF252547).copy(alpha = 0.7f),
        reactionBackgroundOwn = Color(0xFF7C3AED).copy(alpha = 0.2f),
    )

/**
 * CompositionLocal for dark messaging colors.
 * Default is DarkMessagingColors.
 */
val LocalMessagingColors =
    staticCompositionLocalOf { DarkMessagingColors }
