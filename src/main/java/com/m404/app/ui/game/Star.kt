/*
 * Holds an immutable star's position, alpha, speed and radius as floats.
 */
package com.m404.app.ui.game

internal data class Star(val x: Float, val y: Float, val alpha: Float,
                         val speed: Float, val radius: Float)
