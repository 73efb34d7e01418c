/*
 * Springs the swipe offset back to zero with stiffness 1500, then clears the haptic flag for the
 * next swipe.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun settleSwipe(
	swipeOffset: Animatable<Float, AnimationVector1D>,
	hasTriggeredHaptic: MutableState<Boolean>
) {
	swipeOffset.animateTo(
		targetValue = 0f,
		animationSpec = spring<Float>(stiffness = 1500f)
	)
	// This runs only after animateTo returns, so the flag stays set while the bubble is still
	// returning.
	hasTriggeredHaptic.value = false
}
