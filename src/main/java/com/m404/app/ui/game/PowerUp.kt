/*
 * Records an immutable power-up's position, type and spawn time in milliseconds.
 */
package com.m404.app.ui.game

internal data class PowerUp(val x: Float, val y: Float, val type: PowerUpType, val spawnTimeMs: Float)
