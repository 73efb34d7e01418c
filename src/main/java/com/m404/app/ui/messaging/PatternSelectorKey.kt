package com.m404.app.ui.messaging

import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/** Maps a list index to the key of the pattern at that index. */
class PatternSelectorKey(
    private val key: (BackgroundPattern) -> Any,
    private val items: List<BackgroundPattern>,
) : (Int) -> Any {
    /**
     * The index must lie within items. An index outside it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
