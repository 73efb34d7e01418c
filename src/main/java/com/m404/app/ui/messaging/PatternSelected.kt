/*
 * Binds one pattern to a selection callback, so a no-argument call reports that pattern.
 */
package com.m404.app.ui.messaging

import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

internal class PatternSelected(private val onSelected: (BackgroundPattern) -> Unit, private val pattern: BackgroundPattern) : () -> Unit {
    override fun invoke() = onSelected(pattern)
}
