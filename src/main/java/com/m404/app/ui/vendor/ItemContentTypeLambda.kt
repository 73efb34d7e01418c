package com.m404.app.ui.vendor

/**
 * Returns null for every valid index, and an out-of-range index throws.
 */
internal class ItemContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override operator fun invoke(index: Int): Any? = items[index]?.let { null }
}
