/*
 * Ends a swipe by firing the reply callback if the offset reached the threshold in either
 * direction. It then springs the offset back to zero and clears the haptic flag.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import com.m404.app.ui.messaging.DisplayMessage
import kotlin.math.abs

internal suspend fun settleSwipeAndReply(
	swipeOffset: Animatable<Float, AnimationVector1D>,
	swipeThresholdPx: Float,
	onSwipeToReply: (DisplayMessage) -> Unit,
	message: DisplayMessage,
	hasTriggeredHaptic: MutableState<Boolean>
) {
	// The offset must be checked before the animation, because afterwards it is always zero and
	// the reply would never fire.
	if (abs(x = swipeOffset.value) >= swipeThresholdPx) {
		onSwipeToReply.invoke(message)
	}
	swipeOffset.animateTo(
		targetValue = 0f,
		animationSpec = spring<Float>(stiffness = 1500f)
	)
	hasTriggeredHaptic.value = false
}
