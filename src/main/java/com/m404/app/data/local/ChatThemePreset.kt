/*
 * Groups the colours, bubble shape, font size and background pattern that make up one chat theme
 * preset.
 */
package com.m404.app.data.local

import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/**
 * Unlike the other colours, receivedBubbleColor may be null, and isPatternAnimated is false unless
 * set.
 */
data class ChatThemePreset(
    val id: String,
    val name: String,
    val ownBubbleColor: Color,
    val receivedBubbleColor: Color?,
    val backgroundColor: Color,
    val bubbleShape: BubbleShape,
    val fontSize: FontSizeOption,
    val backgroundPattern: BackgroundPattern,
    val isPatternAnimated: Boolean = false,
)
