package com.m404.app.ui.messaging

import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/** Maps a list index to the content type of the pattern at that index. */
class PatternSelectorContentType(
    private val contentType: (BackgroundPattern) -> Any?,
    private val items: List<BackgroundPattern>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
