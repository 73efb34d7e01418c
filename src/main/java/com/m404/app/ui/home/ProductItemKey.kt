/*
 * Looks up the product at an index and returns key applied to both.
 */
package com.m404.app.ui.home

import com.m404.shared.model.HomeProductDto

internal class ProductItemKey(
    private val key: (Int, HomeProductDto) -> Any,
    private val items: List<HomeProductDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
