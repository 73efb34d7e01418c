/*
 * Draws the body for one vendor livreur list state: a skeleton while loading, an error view with
 * retry, an empty-state message, or the list inside pull-to-refresh. The constructor holds the
 * padding, view model, coroutine scope, reset callback and MutableState holders, and invoke
 * chooses the branch by the state's type. Retry and pull-to-refresh both call viewModel.load().
 * The state holders go unchanged to VendorLivreurListRefreshContent.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.VendorLivreurDto

import kotlinx.coroutines.CoroutineScope

/**
 * AnimatedContent's content for one UI state, called with the content scope and that state. The form and delete fields are MutableState
 * held by the caller, so writes made inside the list reach that caller.
 */
internal class VendorLivreurListAnimatedContent(
    private val padding: PaddingValues,
    private val viewModel: VendorLivreurListViewModel,
    private val scope: CoroutineScope,
    private val resetFormFields: () -> Unit,
    private val editingLivreur: MutableState<VendorLivreurDto?>,
    private val displayName: MutableState<String>,
    private val phone: MutableState<String>,
    private val showFormSheet: MutableState<Boolean>,
    private val deleteId: MutableState<String?>,
) {

/**
 * Every branch applies the constructor's padding, so each state's content sits within the same
 * insets the caller supplies.
 */
@Composable
fun invoke(animatedContentScope: AnimatedContentScope, s: VendorLivreurListViewModel.UiState) {
    // The branch is picked by the runtime subtype of s. Because this when is a statement, a state
    // that matches none of the four branches draws nothing.
    when (s) {
        is VendorLivreurListViewModel.UiState.Loading ->
            SkeletonListScreen(Modifier.fillMaxSize().padding(padding), false, false)

        is VendorLivreurListViewModel.UiState.Error ->
            Box(modifier = Modifier.padding(padding)) {
                // Retry runs the same viewModel.load() as pull-to-refresh. Only this Box carries
                // the padding, so the error view is not stretched to fill the screen.
                ApiErrorView(s.message, onRetry = { viewModel.load() })
            }

        is VendorLivreurListViewModel.UiState.Empty ->
            EmptyStateView(
                icon = Icons.Default.DeliveryDining,
                title = stringResource(R.string.vendor_livreur_empty_title),
                subtitle = stringResource(R.string.vendor_livreur_empty_subtitle),
                modifier = Modifier.fillMaxSize().padding(padding),
            )

        is VendorLivreurListViewModel.UiState.Content ->
            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = { viewModel.load() },
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // Only the Content branch gets the scope and the shared holders. Edits and delete
                // requests made in the list are written back through them.
                VendorLivreurListRefreshContent(
                    s,
                    scope,
                    viewModel,
                    resetFormFields,
                    editingLivreur,
                    displayName,
                    phone,
                    showFormSheet,
                    deleteId,
                )
            }
    }
}

}
