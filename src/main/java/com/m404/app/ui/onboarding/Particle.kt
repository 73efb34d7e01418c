package com.m404.app.ui.onboarding

import kotlin.math.sin

/**
 * Internal to this package's ParticleField. All fields are var, so they can be changed in place
 * without copy().
 */
internal data class Particle(
    var x: Float,
    var y: Float,
    var alpha: Float,
    var speed: Float,
    var radius: Float,
) {
    /**
     * Moves the particle up by speed × scale per frame, swaying sideways with the frame time
     * (nanoseconds); it comes back in at the bottom once it leaves the top.
     */
    fun updatePosition(frameTimeNanos: Long, scale: Float) {
        y -= speed * scale
        x += sin(frameTimeNanos / 1_000_000_000.0 + radius * 3.0).toFloat() * speed * 0.3f * scale
        if (y < 0f) y += 1f
        x = (x + 1f) % 1f
    }
}
