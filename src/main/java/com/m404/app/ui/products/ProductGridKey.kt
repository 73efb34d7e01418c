/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.m404.app.ui.products

import com.m404.shared.model.ExpressProductDto

private class ProductGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<ExpressProductDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
