package com.m404.app.ui.messaging.components.patterns

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Callers that omit animState get a static, unanimated pattern.
 */
internal interface PatternDrawer {
    fun DrawScope.draw(
        color: Color,
        colorMed: Color,
        colorLight: Color,
        animState: PatternAnimationState = PatternAnimationState()
    )
}
