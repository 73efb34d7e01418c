/*
 * Holds a particle's mutable position, velocity, life and radius, with fixed maximum life and
 * color.
 */
package com.m404.app.ui.game

import androidx.compose.ui.graphics.Color

internal data class Particle(
    var x: Float, var y: Float, var dx: Float, var dy: Float,
    var life: Float, val maxLife: Float, var radius: Float, val color: Color
)
