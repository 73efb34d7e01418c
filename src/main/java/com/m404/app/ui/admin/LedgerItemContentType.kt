/*
 * Reports a content type for each ledger row index, which is always null.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminLedgerTransactionDto

class LedgerItemContentType(val items: List<AdminLedgerTransactionDto>) {
    operator fun invoke(index: Int) = { item: AdminLedgerTransactionDto -> null }(items[index])
}
