package com.m404.app.ui.theme

/**
 * Centralized animation duration constants.
 * All animations should reference these values for consistency.
 */
object AnimationDurations {
    // Instant / Micro-interactions
    const val instant = 0
    /**
     * Instant is 0, so an animation given it jumps straight to its end value.
     */
    const val fast = 35
    const val normal = 70
    const val slow = 100
    const val verySlow = 140

    // Message-specific animations
    const val messageAppear = 250
    const val messageSend = 200
    const val reactionPop = 200
    const val swipeReveal = 200
    const val typingDot = 400
    const val fadeTransition = 200

    // Common timing
    const val scalePress = 100
    const val shimmer = 1_000
}
