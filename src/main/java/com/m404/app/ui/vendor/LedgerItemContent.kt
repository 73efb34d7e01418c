/*
 * Renders one ledger row inside a lazy list by taking the item at the given index as a ledger
 * entry and wrapping its content in an animated list item, passing row clicks to onOrderClick.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.LedgerEntryDto

internal class LedgerItemContent(
    private val items: List<Any?>,
    private val onOrderClick: (LedgerEntryDto) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a LedgerEntryDto.
        val entry = items.get(index) as LedgerEntryDto
        AnimatedListItem(
            scope = scope,
            index = index,
        ) { LedgerEntryContent(entry = entry, onClick = onOrderClick) }
    }
}
