/*
 * Handles a single pointer gesture on a swipeable item and resolves it as a tap, a long press, a
 * vertical scroll handed back, or a horizontal swipe. The caller's state holders carry the live
 * offset, the swiping flag and the haptic arm flag between pointer events. A job in the caller's
 * scope fires the long press after the platform timeout unless movement or release cancels it
 * first. When a swipe ends, the last offset goes to the return animation and the matching action
 * runs if the threshold was reached.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.m404.app.data.local.SwipeActionType
import com.m404.app.ui.components.HapticFeedbackHelper
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.detectSwipeGestures(
    coroutineScope: CoroutineScope,
    onClick: () -> Unit,
    swipeEnabled: Boolean,
    swipeRightAction: SwipeActionType,
    swipeLeftAction: SwipeActionType,
    swipeThreshold: Float,
    resistanceFactor: Float,
    maxSwipePx: Float,
    haptic: HapticFeedbackHelper,
    onRightAction: () -> Unit,
    onLeftAction: () -> Unit,
    onLongClick: () -> Unit,
    isSwiping: MutableState<Boolean>,
    swipeOffset: MutableFloatState,
    swipeArmHapticFired: MutableState<Boolean>,
    swipeReturnAnim: Animatable<Float, AnimationVector1D>
) {
    // With requireUnconsumed = false, the gesture starts even when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var longPressFired = false
    val touchSlop = viewConfiguration.touchSlop
    // This job runs alongside the event loop, and longPressFired stops the later release from also
    // counting as a click.
    val longPressJob = coroutineScope.launch {
        delay(viewConfiguration.longPressTimeoutMillis)
        longPressFired = true
        onLongClick()
    }
    var totalDx = 0f
    var totalDy = 0f
    var isHorizontalSwipe = false
    var rawSwipeOffset = 0f

    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // A missing change or a lifted pointer ends the gesture. A click fires only when there
            // was no swipe and no long press, and no other handler consumed the release.
            if (change == null || !change.pressed) {
                longPressJob.cancel()
                if (!isHorizontalSwipe && !longPressFired && (change == null || !change.isConsumed)) {
                    onClick()
                }
                break
            }
            val drag = change.positionChange()
            totalDx += drag.x
            totalDy += drag.y

            if (!isHorizontalSwipe && !longPressFired) {
                // A swipe locks in only when horizontal travel passes touch slop and exceeds
                // vertical travel. For example, with dx 12, dy 5 and slop 8, the gesture becomes
                // horizontal.
                if (swipeEnabled && abs(totalDx) > touchSlop && abs(totalDx) > abs(totalDy)) {
                    isSwiping.value = true
                    swipeOffset.floatValue = 0f
                    longPressJob.cancel()
                    change.consume()
                    isHorizontalSwipe = true
                } else if (abs(totalDy) > touchSlop) {
                    longPressJob.cancel()
                    break
                }
            }
            if (isHorizontalSwipe) {
                change.consume()
                // rawSwipeOffset keeps the undamped finger position, so resistance applies to the
                // total drag rather than compounding on each event. A direction whose action is
                // NONE is clamped to 0.
                val current = rawSwipeOffset
                var target = current + drag.x
                val rightActive = swipeRightAction != SwipeActionType.NONE
                val leftActive = swipeLeftAction != SwipeActionType.NONE
                if (target > 0f && !rightActive) target = 0f
                if (target < 0f && !leftActive) target = 0f
                rawSwipeOffset = target

                // Past the threshold the drag is damped and capped at maxSwipePx
                val absTarget = abs(target)
                if (absTarget > swipeThreshold) {
                    val overshoot = absTarget - swipeThreshold
                    // For example, with threshold 100, resistance 0.5 and cap 150, a raw 180 gives
                    // 100 + 80 × 0.5 = 140, and a raw 300 gives 250, which is capped to 150.
                    val totalPos = (swipeThreshold + overshoot * resistanceFactor).coerceAtMost(maxSwipePx)
                    swipeOffset.floatValue = sign(target) * totalPos
                } else {
                    swipeOffset.floatValue = target
                }

                val currentOffset = swipeOffset.floatValue
                val isDraggedPastThreshold = abs(currentOffset) >= swipeThreshold
                // The haptic fires once on entering the armed zone. Storing the current state
                // rearms it when the drag falls back under the threshold.
                if (isDraggedPastThreshold && !swipeArmHapticFired.value) {
                    haptic.performClick()
                }
                swipeArmHapticFired.value = isDraggedPastThreshold
            }
        }
    } catch (e: CancellationException) {
        // Cancelling here stops onLongClick from firing after the gesture coroutine is torn down.
        longPressJob.cancel()
        throw e
    }

    // ── Gesture ended ────────────────────────────────────────
    if (isHorizontalSwipe) {
        val finalOffset = swipeOffset.floatValue
        // Triggering is judged on the displayed, damped offset, not the raw one.
        val triggered = abs(finalOffset) >= swipeThreshold
        val wentRight = finalOffset > 0f
        isSwiping.value = false
        // The animation restarts from the last displayed offset while swipeOffset drops to 0 at
        // once. A damping ratio of 1 returns the item without overshoot.
        coroutineScope.launch {
            swipeReturnAnim.snapTo(finalOffset)
            swipeReturnAnim.animateTo(
                0f,
                spring(dampingRatio = 1f, stiffness = 400f)
            )
        }
        swipeOffset.floatValue = 0f
        // An action runs only for a direction whose type is not NONE.
        if (triggered) {
            if (wentRight && swipeRightAction != SwipeActionType.NONE) {
                onRightAction()
            } else if (!wentRight && swipeLeftAction != SwipeActionType.NONE) {
                onLeftAction()
            }
        }
        // Resetting the flag lets the next gesture's first threshold crossing fire the haptic
        // again.
        swipeArmHapticFired.value = false
    }
}
