/*
 * Wraps an ownBubble color pick as a Color-to-Unit function that writes the color into its state
 * and then emits a style from every captured holder.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/** Stores the new own bubble color and emits the updated style. */
internal class OwnBubbleColorChanged(
    private val ownBubble: MutableState<Color>, private val onStyleChanged: (ConversationStyle) -> Unit, private val receivedBubble: MutableState<Color>, private val bgColor: MutableState<Color>, private val bubbleShape: MutableState<BubbleShape>, private val fontSize: MutableState<FontSizeOption>, private val bgPattern: MutableState<BackgroundPattern>, private val imageOpacity: MutableFloatState, private val isPatternAnimated: MutableState<Boolean>,
) : Function1<Color, Unit> {
    override fun invoke(color: Color) {
        // This must come before emitStyle, so the ownBubble holder handed over next already
        // carries the new color.
        setOwnBubbleColor(ownBubble, color)
        // ownBubbleValue repeats the picked color as an argument, and the other fields come from
        // the captured states as they stand.
        emitStyle(onStyleChanged, ownBubble, receivedBubble, bgColor, bubbleShape, fontSize, bgPattern, imageOpacity, isPatternAnimated, ownBubbleValue = color)
    }
}
