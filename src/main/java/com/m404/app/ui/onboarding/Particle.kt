package com.m404.app.ui.onboarding

/**
 * Private to this file. All fields are var, so they can be changed in place without copy().
 */
private data class Particle(
    var x: Float,
    var y: Float,
    var alpha: Float,
    var speed: Float,
    var radius: Float,
)
