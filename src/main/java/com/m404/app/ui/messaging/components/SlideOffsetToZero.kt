/*
 * Animates an offset from its current value to zero over 250 ms with FastOutSlowIn easing,
 * suspending until the animation finishes.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun slideOffsetToZero(animatedOffset: Animatable<Float, AnimationVector1D>) {
	animatedOffset.animateTo(
		targetValue = 0f,
		animationSpec = tween<Float>(
			durationMillis = 250,
			delayMillis = 0,
			easing = FastOutSlowInEasing
		)
	)
}
