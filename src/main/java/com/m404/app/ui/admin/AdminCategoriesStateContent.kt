/*
 * Chooses the admin categories screen body from the view model's UiState: a skeleton list while
 * loading, an error view with retry, a centered empty message, or the category list under
 * pull-to-refresh. It is built once with the view model, the edit callback and a shared
 * delete-target state, then called like a function with each new state. The categoryToDelete state
 * object is handed unchanged to AdminCategoriesContent, so its writes reach any holder of that
 * same object.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.admin.AdminCategoriesViewModel.UiState
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.AdminCategoryDto

/** Renders the admin categories screen body for the current UI state. */
@OptIn(ExperimentalMaterial3Api::class)
class AdminCategoriesStateContent(
    private val viewModel: AdminCategoriesViewModel,
    private val onEditCategory: (Int) -> Unit,
    private val categoryToDelete: MutableState<AdminCategoryDto?>
) {
    /**
     * The operator form lets callers write content(scope, state) as if it were a composable
     * function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        s: UiState
    ) {
        // Error retries through load, but Content's pull gesture calls refresh, and its spinner
        // follows s.isRefreshing, so the list stays visible while refreshing.
        when (s) {
            is UiState.Loading -> SkeletonListScreen(showHeader = false)

            is UiState.Error -> ApiErrorView(message = s.message, onRetry = viewModel::load)

            is UiState.Empty -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The full-size Box centers this message on the whole screen.
                EmptyStateView(
                    icon = Icons.Filled.Category,
                    title = stringResource(R.string.admin_categories_empty_title),
                    subtitle = stringResource(R.string.admin_categories_empty_subtitle)
                )
            }

            is UiState.Content -> PullToRefreshBox(
                isRefreshing = s.isRefreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize()
            ) {
                // Receives the whole Content state.
                AdminCategoriesContent(
                    state = s,
                    onEditCategory = onEditCategory,
                    categoryToDelete = categoryToDelete
                )
            }
        }
    }
}
