package com.m404.app.ui.messaging.components

/**
 * Holds the callback and index for a single thumbnail in the strip.
 */
internal class ThumbnailClickAction(
    private val onPageClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    /**
     * Passes the index fixed at construction, not the pager's current page.
     */
    override operator fun invoke() {
        onPageClick(index)
    }
}
