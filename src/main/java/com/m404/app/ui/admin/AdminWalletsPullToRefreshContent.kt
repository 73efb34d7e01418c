/*
 * Builds the scrolling list for a loaded wallets state as a fixed sequence of items, three of them
 * conditional on the data, followed by one row per recent transaction.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AdminWalletsPullToRefreshContent(
    private val state: AdminWalletsViewModel.UiState,
    private val onWithdraw: (String) -> Unit,
    private val onAudit: () -> Unit,
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This cast throws ClassCastException for any other state, so the list must only be
            // built from Content; the item functions still receive the uncast state.
            val content = state as AdminWalletsViewModel.UiState.Content
            // The item is skipped only for an empty label; a whitespace-only label still shows it.
            if (content.overview.myLabel.isNotEmpty()) {
                item { adminWalletsItem1(state) }
            }
            item { adminWalletsItem2(state) }
            item { adminWalletsItem3(state) }
            item { adminWalletsItem4(onWithdraw) }
            item { adminWalletsStaticItem3() }
            item { adminWalletsItem5(state) }
            item { adminWalletsItem6(state) }
            // Static item 4 and item 7 are added or left out together, so neither appears alone.
            if (!content.health.isEmpty()) {
                item { adminWalletsStaticItem4() }
                item { adminWalletsItem7(state) }
            }
            item { adminWalletsItem8(onAudit) }
            item { adminWalletsStaticItem6() }
            // With no transactions, static item 7 is shown and itemsIndexed below adds no rows.
            if (content.overview.recentTransactions.isEmpty()) {
                item { adminWalletsStaticItem7() }
            }
            val recentTransactions = content.overview.recentTransactions
            // Rows are keyed by tx.id so their state follows the transaction when the list
            // changes; duplicate ids would make LazyColumn throw.
            itemsIndexed(
                items = recentTransactions,
                key = { _, tx -> tx.id },
            ) { _, tx ->
                adminWalletsTransactionRow(tx, state)
            }
        }
    }
}
