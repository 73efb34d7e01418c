package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class ViewerDismissState {
    var offsetY by mutableFloatStateOf(0f)
        internal set

    /**
     * Sign of the drag is ignored: offsetY -200 with the 400 threshold gives progress 0.5 and
     * alpha 0.7, never below 0.4.
     */
    val progress: Float
        get() = (kotlin.math.abs(offsetY) / DISMISS_THRESHOLD_PX).coerceIn(0f, 1f)

    val backgroundAlpha: Float
        get() = 1f - progress * 0.6f

    internal val animatable = Animatable(0f)

    internal suspend fun animateBack() {
        // Start the animation from the current drag offset.
        animatable.snapTo(offsetY)
        animatable.animateTo(0f, animationSpec = tween(200))
        offsetY = 0f
    }

    companion object {
        internal var DISMISS_THRESHOLD_PX = 400f
    }
}
