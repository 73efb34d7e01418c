package com.m404.app.ui.theme

/**
 * Centralized alpha/opacity values.
 * Used for disabled states, overlays, hover states, and emphasis levels.
 */
object Alpha {
    // State alphas
    const val disabled = 0.38f
    /**
     * Selected is twice the hover alpha, so a selected item reads stronger than a hovered one.
     */
    const val selected = 0.16f
    const val hover = 0.08f

    // Emphasis levels
    const val emphasized = 0.8f
    const val secondary = 0.6f
    const val tertiary = 0.7f
    const val overlay = 0.12f
}
