/*
 * Gives null as the content type for any index present in items.
 */
package com.m404.app.ui.home

import com.m404.shared.model.HomeProductDto

internal class ProductItemType(
    private val items: List<HomeProductDto>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
