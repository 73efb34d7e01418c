/*
 * Handles one drag step of a message swipe. It moves the offset by the drag amount, keeps it on
 * one side of zero, and plays a long-press haptic once each time the threshold is crossed. The
 * shared flag is cleared again when the offset falls back under the threshold.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlin.math.abs
import kotlin.ranges.coerceIn

internal suspend fun applySwipeDrag(
	isOwnMessage: Boolean,
	swipeOffset: Animatable<Float, AnimationVector1D>,
	dragAmount: Float,
	swipeThresholdPx: Float,
	hapticFeedback: HapticFeedback,
	hasTriggeredHaptic: MutableState<Boolean>
) {
	// Own messages swipe only left, into [-1.2×threshold, 0], and others only right. With
	// threshold 100, offset -90 and drag -40, the sum -130 is clamped to -120.
	val newOffset: Float =
		if (isOwnMessage) {
			(swipeOffset.value + dragAmount).coerceIn(
				minimumValue = -swipeThresholdPx * 1.2f,
				maximumValue = 0f
			)
		} else {
			(swipeOffset.value + dragAmount).coerceIn(
				minimumValue = 0f,
				maximumValue = swipeThresholdPx * 1.2f
			)
		}
	swipeOffset.snapTo(targetValue = newOffset)
	val absNewOffset: Float = abs(x = newOffset)
	when {
		// This fires only while the flag is false, so holding past the threshold vibrates once
		// rather than on every step. In the example, 120 ≥ 100 triggers it.
		absNewOffset >= swipeThresholdPx && !hasTriggeredHaptic.value -> {
			hapticFeedback.performHapticFeedback(hapticFeedbackType = HapticFeedbackType.LongPress)
			hasTriggeredHaptic.value = true
		}
		// Clearing here lets the haptic fire again when the user drags back across the threshold.
		absNewOffset < swipeThresholdPx -> hasTriggeredHaptic.value = false
	}
}
