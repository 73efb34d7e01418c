package com.m404.app.data.local

import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/**
 * Complete conversation style settings
 */
data class ConversationStyle(
    val ownBubbleColor: Color,
    val receivedBubbleColor: Color?,
    val backgroundColor: Color,
    val bubbleShape: BubbleShape = BubbleShape.ROUNDED,
    val fontSize: FontSizeOption = FontSizeOption.NORMAL,
    val backgroundPattern: BackgroundPattern = BackgroundPattern.NONE,
    val backgroundImageOpacity: Float = 0.3f,
    val isPatternAnimated: Boolean = false
)
