/*
 * Holds the slices, total, animation progress and colour map so each draw call forwards them, with
 * its DrawScope, to CurrencyPieChart3.drawSlices.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class PieSliceDrawLambda(
    val slices: List<Any?>,
    val total: Double,
    val progress: Animatable<*, *>,
    val colors: Map<Any?, Any?>?
) : (DrawScope) -> Unit {
    override operator fun invoke(drawScope: DrawScope) { CurrencyPieChart3.drawSlices(slices, total, progress, colors, drawScope) }
}
