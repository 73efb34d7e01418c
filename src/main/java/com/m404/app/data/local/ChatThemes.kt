package com.m404.app.data.local

import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/**
 * Built-in chat theme presets
 */
val CHAT_THEME_PRESETS = listOf(
    ChatThemePreset(
        id = "neon",
        name = "theme_neon",
        ownBubbleColor = Color(0xFF00FFFF),
        receivedBubbleColor = Color(0xFF1A1A2E),
        backgroundColor = Color(0xFF0A0A0A),
        bubbleShape = BubbleShape.SHARP,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.STATIC,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "sunset",
        name = "theme_sunset",
        ownBubbleColor = Color(0xFFFF7A6B),
        receivedBubbleColor = Color(0xFF2D1B1B),
        backgroundColor = Color(0xFF1A0E12),
        bubbleShape = BubbleShape.CLOUD,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.CLOUDS,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "forest",
        name = "theme_forest",
        ownBubbleColor = Color(0xFF00E656),
        receivedBubbleColor = Color(0xFF1A332A),
        backgroundColor = Color(0xFF0E1A0E),
        bubbleShape = BubbleShape.CLOUD,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.LEAVES,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "cyberpunk",
        name = "theme_cyberpunk",
        ownBubbleColor = Color(0xFFFF1493),
        receivedBubbleColor = Color(0xFF1A0E2E),
        backgroundColor = Color(0xFF0D0D1A),
        bubbleShape = BubbleShape.SHARP,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.CIRCUITS,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "arctic",
        name = "theme_arctic",
        ownBubbleColor = Color(0xFF88CCFF),
        receivedBubbleColor = Color(0xFF1E293B),
        backgroundColor = Color(0xFF0B1929),
        bubbleShape = BubbleShape.ROUNDED,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.SNOWFLAKES,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "oceanic",
        name = "theme_oceanic",
        ownBubbleColor = Color(0xFF00D4AA),
        receivedBubbleColor = Color(0xFF0D1B2A),
        backgroundColor = Color(0xFF071318),
        bubbleShape = BubbleShape.IOS,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.WAVES,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "volcanic",
        name = "theme_volcanic",
        ownBubbleColor = Color(0xFFFF4400),
        receivedBubbleColor = Color(0xFF1A0800),
        backgroundColor = Color(0xFF0D0400),
        bubbleShape = BubbleShape.SHARP,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.EMBERS,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "sakura",
        name = "theme_sakura",
        ownBubbleColor = Color(0xFFFF88B4),
        receivedBubbleColor = Color(0xFF2D1820),
        backgroundColor = Color(0xFF140A10),
        bubbleShape = BubbleShape.CLOUD,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.PETALS,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "deepspace",
        name = "theme_deepspace",
        ownBubbleColor = Color(0xFF8866FF),
        receivedBubbleColor = Color(0xFF0D0820),
        backgroundColor = Color(0xFF040210),
        bubbleShape = BubbleShape.ROUNDED,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.DOTS,
        isPatternAnimated = true
    ),
    ChatThemePreset(
        id = "minimal",
        name = "theme_minimal",
        ownBubbleColor = Color(0xFF78909C),
        receivedBubbleColor = Color(0xFF2C2C2C),
        backgroundColor = Color(0xFF1C1C1C),
        bubbleShape = BubbleShape.ROUNDED,
        fontSize = FontSizeOption.NORMAL,
        backgroundPattern = BackgroundPattern.STONES,
        isPatternAnimated = false
    )
)
