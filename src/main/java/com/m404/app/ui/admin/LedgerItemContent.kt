/*
 * Draws one ledger transaction row, fetched from items by its list position and wrapped in the
 * animated list item container.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.AdminLedgerTransactionDto

class LedgerItemContent(val items: List<AdminLedgerTransactionDto>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        AnimatedListItem(scope, index) {
            // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
            AdminLedgerTransactionItem(items[index])
        }
    }
}
