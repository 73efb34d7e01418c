/*
 * Renders the new-message screen for one view-model UI state, choosing between a header-less
 * skeleton list, an error view with retry, and the full content whose callbacks all forward to the
 * view model.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen

// Content of the AnimatedContent that switches between the screen's UI states.
@Composable
internal fun AnimatedContentScope.NewMessageScreenContent(
    state: NewMessageViewModel.UiState,
    viewModel: NewMessageViewModel
) {
    // Each lambda is wrapped in remember keyed on viewModel, so the same instance survives
    // recompositions until the view model changes; clearing the search reuses searchUsers with an
    // empty query rather than a separate method, and retry reruns loadInitialData.
    when (state) {
        is NewMessageViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
        is NewMessageViewModel.UiState.Error -> ApiErrorView(
            message = state.message,
            onRetry = remember(viewModel) { { viewModel.loadInitialData() } }
        )
        is NewMessageViewModel.UiState.Content -> NewMessageContent(
            content = state,
            onSearch = remember(viewModel) { { viewModel.searchUsers(it) } },
            onClearSearch = remember(viewModel) { { viewModel.searchUsers("") } },
            onFilterChange = remember(viewModel) { { viewModel.setFilter(it) } },
            onUserPreview = remember(viewModel) { { viewModel.loadUserPreview(it) } },
            onCreateConversation = remember(viewModel) { { viewModel.createConversation(it) } },
            onLoadNextPage = remember(viewModel) { { viewModel.loadNextPage() } }
        )
    }
}
