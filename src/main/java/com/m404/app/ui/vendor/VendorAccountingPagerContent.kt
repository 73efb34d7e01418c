/*
 * Renders the three pages of the vendor accounting pager: page 0 shows the accounting summary,
 * page 1 the escrow list and page 2 the ledger. Each page reads its own Compose State holder
 * inside its own branch, so a composed page subscribes only to its own state. Every page wraps its
 * content in AnimatedContent keyed by the state's class, so it cross-fades only when the state
 * changes kind, such as from loading to content. The ledger page picks its view here, while the
 * other two pages pass their state to their own content composables. Order clicks from the escrow
 * and ledger pages both go to the same onOrderClick callback.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Holds the state holders and view models for all three pages, so the pager's page lambda only
 * needs to pass an index to Page. The ledger state comes from the same VendorAccountingViewModel
 * as page 0, and that view model also handles ledger retry, refresh and paging.
 */
class VendorAccountingPagerContent(
    private val stateDelegate: State<VendorAccountingViewModel.UiState>,
    private val viewModel: VendorAccountingViewModel,
    private val escrowStateDelegate: State<VendorEscrowListViewModel.UiState>,
    private val escrowViewModel: VendorEscrowListViewModel,
    private val onOrderClick: (String) -> Unit,
    private val ledgerStateDelegate: State<VendorAccountingViewModel.LedgerUiState>,
) {
    /**
     * This is a PagerScope extension, so it is called from inside a pager page's content. Any
     * index other than 0, 1 or 2 composes nothing, because the when has no else branch.
     */
    @Composable
    fun PagerScope.Page(page: Int) {
        when (page) {
            0 -> {
                // The delegated read sits inside this branch, so only page 0 recomposes when the
                // accounting state changes.
                val state by stateDelegate
                // The content is keyed by class, so a new state of the same class, such as new
                // figures, updates in place without a fade. A change of class fades the old view
                // out over 35 ms while the new one fades in over 70 ms, both starting together.
                AnimatedContent(
                    targetState = state,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(70)) togetherWith
                            fadeOut(animationSpec = tween(35))
                    },
                    label = "accountingState",
                    contentKey = { s -> s::class },
                ) { accountingState ->
                    VendorAccountingContent(
                        viewModel = viewModel,
                        state = accountingState,
                    )
                }
            }

            1 -> {
                val state by escrowStateDelegate
                // Uses the same keyed cross-fade as page 0, driven by the escrow list state.
                AnimatedContent(
                    targetState = state,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(70)) togetherWith
                            fadeOut(animationSpec = tween(35))
                    },
                    label = "escrowsState",
                    contentKey = { s -> s::class },
                ) { escrowState ->
                    VendorEscrowContent(
                        viewModel = escrowViewModel,
                        onOrderClick = onOrderClick,
                        state = escrowState,
                    )
                }
            }

            2 -> {
                val state by ledgerStateDelegate
                // Each ledger state class maps to one view. Error retries through loadLedger,
                // while Content is given refreshLedger for refresh and loadMoreLedger for loading
                // further pages.
                AnimatedContent(
                    targetState = state,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(70)) togetherWith
                            fadeOut(animationSpec = tween(35))
                    },
                    label = "ledgerState",
                    contentKey = { s -> s::class },
                ) { ledgerState ->
                    when (ledgerState) {
                        is VendorAccountingViewModel.LedgerUiState.Loading ->
                            SkeletonListScreen(
                                showTopBar = false,
                                showHeader = false,
                            )
                        is VendorAccountingViewModel.LedgerUiState.Error ->
                            ApiErrorView(
                                message = ledgerState.message,
                                onRetry = { viewModel.loadLedger() },
                            )
                        is VendorAccountingViewModel.LedgerUiState.Empty ->
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The Box fills the page and centres this empty-ledger message in
                                // it.
                                EmptyStateView(
                                    icon = Icons.Filled.AccountBalanceWallet,
                                    message = stringResource(R.string.vendor_accounting_ledger_empty),
                                )
                            }
                        is VendorAccountingViewModel.LedgerUiState.Content ->
                            LedgerTabContent(
                                state = ledgerState,
                                onOrderClick = onOrderClick,
                                onRefresh = viewModel::refreshLedger,
                                onLoadMore = viewModel::loadMoreLedger,
                                modifier = Modifier.fillMaxSize(),
                            )
                    }
                }
            }
        }
    }
}
