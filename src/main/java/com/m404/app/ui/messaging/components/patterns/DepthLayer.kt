/*
 * Groups the scale, alpha multiplier and drift multiplier of one depth layer.
 */
package com.m404.app.ui.messaging.components.patterns

data class DepthLayer(val scale: Float, val alphaMultiplier: Float, val driftMultiplier: Float)
