package com.m404.app.ui.theme

import androidx.compose.ui.unit.dp

object Sizes {
    // Touch target (minimum 48dp for accessibility, 44dp for dense UI)
    val touchTargetMin = 48.dp
    /**
     * This is 4dp under touchTargetMin, so it is meant only for dense layouts.
     */
    val touchTargetSmall = 44.dp

    // Avatar (for modern messaging design)
    val avatarSmall = 32.dp
    val avatarMedium = 40.dp
    val avatarLarge = 48.dp
    val avatarXLarge = 56.dp

    // Message bubble
    val bubbleMaxWidth = 300.dp
    val bubbleCornerRadius = 12.dp
    val bubbleCornerRadiusSmall = 8.dp  // For status bubbles and elements inside bubbles
    val bubbleCornerRadiusSharp = 4.dp  // For Telegram style
    val bubbleCornerRadiusCloud = 16.dp // For Cloud style
    /**
     * Pairs with the 16dp cloud radius so that one corner reads as the tail.
     */
    val bubbleCornerRadiusCloudTail = 4.dp  // Tail corner for Cloud style
    val bubbleCornerRadiusIos = 18.dp // For iOS style

    // Icons
    val iconXSmall = 12.dp
    val iconSmall = 16.dp
    val iconMedium = 20.dp
    val iconLarge = 24.dp
    val iconXLarge = 32.dp

    // Status indicators
    val onlineIndicator = 12.dp
    /**
     * A minimum size, so larger counts may widen the badge.
     */
    val unreadBadgeMin = 20.dp
    val statusIcon = 14.dp        // Status icons (check, warning)
}
