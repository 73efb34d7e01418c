/*
 * Adapts a per-item content-type function to an index-based one by reading items[index].
 */
package com.m404.app.ui.products

import com.m404.shared.model.ExpressProductDto

private class ProductGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ExpressProductDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
