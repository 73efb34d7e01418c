/*
 * Draws the support screen body for the state it is given: a skeleton while loading, an error view
 * whose retry reloads through the view model, or a pull-to-refresh list of FAQ groups and tickets.
 * The class holds the view model, the padding and two callbacks, and each call renders only the
 * state passed in. Refresh and retry go back to the view model, while ticket taps and ticket
 * creation go to the callbacks.
 */
package com.m404.app.ui.support

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * Implements a composable function type, so an instance can be passed wherever a composable taking
 * the scope and a state is expected.
 */
internal class SupportListAnimatedContent(
    private val viewModel: SupportListViewModel,
    private val padding: PaddingValues,
    private val onCreateTicket: () -> Unit,
    private val onTicketClick: (String) -> Unit,
) : @Composable (AnimatedContentScope, SupportListViewModel.UiState) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        currentState: SupportListViewModel.UiState,
    ) {
        // Branches on the state argument rather than reading the view model, so each call draws
        // exactly the state it was handed.
        when (val state: SupportListViewModel.UiState = currentState) {
            is SupportListViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
            is SupportListViewModel.UiState.Error -> {
                val errorState: SupportListViewModel.UiState.Error = state
                ApiErrorView(
                    message = errorState.message,
                    onRetry = { viewModel.load() },
                )
            }

            is SupportListViewModel.UiState.Content -> {
                val content: SupportListViewModel.UiState.Content = state
                PullToRefreshBox(
                    isRefreshing = content.isRefreshing,
                    onRefresh = viewModel::refresh,
                    modifier = Modifier.fillMaxSize().padding(padding),
                ) {
                    LazyColumn {
                        // The debug card comes first, and only when debug data is present.
                        if (content.faqDebug != null) {
                            item { FaqDebugCard(content) }
                        }
                        // Header, groups and footer are all skipped when there are no FAQ groups.
                        // Group keys get a prefix, so category billing becomes faq_billing, which
                        // keeps them apart from the ticket id keys below.
                        if (content.faqGroups.isNotEmpty()) {
                            item { FaqSectionHeader() }
                            content.faqGroups.forEach { (category, entries) ->
                                item(key = "faq_$category") {
                                    FaqGroup(category = category, entries = entries)
                                }
                            }
                            item { FaqSectionFooter() }
                        }
                        // The tickets header always shows, followed by either the empty card or
                        // the ticket rows.
                        item { TicketsHeader() }
                        if (content.tickets.isEmpty()) {
                            item { EmptyTicketsCard(onCreateTicket = onCreateTicket) }
                        } else {
                            // Keying rows by ticket id lets each row keep its state when a refresh
                            // reorders the list.
                            itemsIndexed(
                                items = content.tickets,
                                key = { _, ticket -> ticket.id },
                            ) { _, ticket ->
                                TicketListItem(ticket = ticket, onClick = onTicketClick)
                            }
                        }
                    }
                }
            }
        }
    }
}
