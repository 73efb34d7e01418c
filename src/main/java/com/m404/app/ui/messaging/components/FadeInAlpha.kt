/*
 * Fades an alpha from its current value up to 1 over 200 ms with FastOutSlowIn easing and no
 * delay, suspending until the animation ends.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeInAlpha(animatedAlpha: Animatable<Float, AnimationVector1D>) {
	animatedAlpha.animateTo(
		targetValue = 1f,
		animationSpec = tween<Float>(
			durationMillis = 200,
			delayMillis = 0,
			easing = FastOutSlowInEasing
		)
	)
}
