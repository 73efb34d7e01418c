/*
 * Holds the vertical offset of a full-screen viewer being dragged away, and derives from it a 0 to
 * 1 dismiss progress and a background alpha. The gesture modifier moves the content by that offset
 * and adds each drag delta to it. On release it either dismisses or runs animateBack, which tweens
 * the offset back to zero. One remembered instance is shared by the gesture and anything that
 * reads progress.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class ViewerDismissState {
    /**
     * Snapshot state, so the graphicsLayer translation and progress readers follow each change;
     * the sign gives the direction, but only the magnitude is compared.
     */
    var offsetY by mutableFloatStateOf(0f)
        internal set

    /**
     * Example: an offset of -200 with a threshold of 400 gives 0.5; anything past the threshold
     * clamps to 1.
     */
    val progress: Float
        get() = (kotlin.math.abs(offsetY) / DISMISS_THRESHOLD_PX).coerceIn(0f, 1f)

    /**
     * Fades from 1 down to 0.4; a progress of 0.5 gives 0.7.
     */
    val backgroundAlpha: Float
        get() = 1f - progress * 0.6f

    internal val animatable = Animatable(0f)

    internal suspend fun animateBack() {
        // Starts the tween from where the finger let go rather than from the animatable's previous
        // value.
        animatable.snapTo(offsetY)
        animatable.animateTo(0f, animationSpec = tween(200)) { offsetY = value }
        offsetY = 0f
    }

    companion object {
        /**
         * Shared by every instance; the drag-end check uses a strict greater-than, so an offset of
         * exactly 400 slides back.
         */
        internal var DISMISS_THRESHOLD_PX = 400f
    }
}

@Composable
fun rememberViewerDismissState(): ViewerDismissState = remember { ViewerDismissState() }

/**
 * Drag-to-dismiss of a full-screen viewer: the content follows a vertical drag; let go past
 * [ViewerDismissState.DISMISS_THRESHOLD_PX] it calls [onDismiss] (with a haptic tick on [view]),
 * short of it the content slides back. Off while [enabled] is false (a zoomed picture pans instead).
 */
fun Modifier.viewerDismissGesture(state: ViewerDismissState, enabled: Boolean, onDismiss: () -> Unit, view: View): Modifier =
    graphicsLayer { translationY = state.offsetY }.then(
        if (!enabled) Modifier else Modifier.pointerInput(state) {
            coroutineScope {
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (kotlin.math.abs(state.offsetY) > ViewerDismissState.DISMISS_THRESHOLD_PX) {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            onDismiss()
                        } else {
                            // onDragEnd is not suspending, so the return tween runs in the
                            // coroutineScope opened above.
                            launch { state.animateBack() }
                        }
                    },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        state.offsetY += dragAmount
                    },
                )
            }
        }
    )
