/*
 * Turns a list index into a lazy-list key by passing the index and its item to the supplied key
 * function.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminLedgerTransactionDto

class LedgerItemKey(
    val key: (index: Int, item: AdminLedgerTransactionDto) -> Any,
    val items: List<AdminLedgerTransactionDto>,
) {
    operator fun invoke(index: Int) = key(index, items[index])
}
