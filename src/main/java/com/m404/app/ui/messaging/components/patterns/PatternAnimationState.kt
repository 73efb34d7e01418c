/*
 * Holds the animation values a drawer reads; the zero defaults give a still frame.
 */
package com.m404.app.ui.messaging.components.patterns

data class PatternAnimationState(
    val timeOffset: Float = 0f,
    val driftX: Float = 0f,
    val driftY: Float = 0f,
    val pulse: Float = 0f,
    val rotation: Float = 0f
)
