package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.m404.app.ui.messaging.DisplayMessage
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Lets a bubble be dragged sideways (the user's own message to the left, another's to the right): released past the
 * threshold it is handed to [onSwipeToReply], and it springs back either way.
 */
@Composable
internal fun Modifier.swipeToReply(
    message: DisplayMessage,
    isOwnMessage: Boolean,
    onSwipeToReply: (DisplayMessage) -> Unit,
): Modifier {
    val swipeOffset = remember { Animatable(0f) }
    val hasTriggeredHaptic = remember { mutableStateOf(false) }
    val swipeThresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val currentMessage by rememberUpdatedState(message)
    val onReply by rememberUpdatedState(onSwipeToReply)
    return pointerInput(isOwnMessage, swipeThresholdPx) {
        detectHorizontalDragGestures(
            onDragEnd = { scope.launch { settleSwipeAndReply(swipeOffset, swipeThresholdPx, onReply, currentMessage, hasTriggeredHaptic) } },
            onDragCancel = { scope.launch { settleSwipe(swipeOffset, hasTriggeredHaptic) } },
        ) { change, dragAmount ->
            change.consume()
            scope.launch { applySwipeDrag(isOwnMessage, swipeOffset, dragAmount, swipeThresholdPx, hapticFeedback, hasTriggeredHaptic) }
        }
    }.offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
}
