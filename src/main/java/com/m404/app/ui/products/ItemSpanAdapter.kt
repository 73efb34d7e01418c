/*
 * Lets a per-item span function answer the grid's index-based span query by looking up the item in
 * the captured list.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAdapter(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(arg1: LazyGridItemSpanScope, arg2: Int): GridItemSpan {
        return span.invoke(arg1, items[arg2])
    }
}
