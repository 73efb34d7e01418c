/*
 * Holds an extra ball's mutable position, velocity and remaining life as floats.
 */
package com.m404.app.ui.game

internal data class ExtraBall(var x: Float, var y: Float, var dx: Float, var dy: Float, var life: Float)
