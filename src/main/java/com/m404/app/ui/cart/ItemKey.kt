package com.m404.app.ui.cart

/**
 * itemsIndexed key slot: passes index and item to the key function.
 */
private class ItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key function receives both the position and the element at that position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
