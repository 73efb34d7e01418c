/*
 * Renders one top-product row of a lazy list by wrapping TopProductBarContent, built from that
 * product and the shared maximum revenue, in AnimatedListItem.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.TopProductDto

internal class TopProductItem(
    private val items: List<TopProductDto>,
    private val maxRevenue: Double
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items.
        val dto = items[index]
        AnimatedListItem(
            scope = scope,
            index = index,
            content = TopProductBarContent(dto, maxRevenue)
        )
    }
}
