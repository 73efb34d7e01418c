/*
 * Turns the vendor product list view model's UI state into grossiste screen content: a skeleton
 * while loading, an error view whose retry calls load, an empty state offering product creation,
 * or a pull-to-refresh list. The list asks the view model for more items as scrolling nears the
 * end. It passes the list state, view model, edit callback and shared delete-confirmation holder
 * to VendorProductListContent, which draws the rows.
 */
package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.VendorProductListContent
import com.m404.app.ui.vendor.VendorProductListViewModel

/**
 * deleteConfirmId is passed through unchanged, so the caller and the list content share one
 * pending-delete id.
 */
internal class GrossisteProductListScreenContent(private val viewModel: VendorProductListViewModel, private val onCreateProduct: () -> Unit, private val onEditProduct: (String) -> Unit, private val deleteConfirmId: MutableState<String?>) {

    @Composable

    operator fun AnimatedContentScope.invoke(state: VendorProductListViewModel.UiState) {

        when (state) {

            is VendorProductListViewModel.UiState.Loading -> SkeletonListScreen(Modifier, false, false)

            is VendorProductListViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = remember(viewModel) {
                {
                    viewModel.load()
                }
            })

            is VendorProductListViewModel.UiState.Content -> {

                val current = state

                // An empty list during a refresh still takes the list branch, so the
                // pull-to-refresh indicator stays on screen instead of the empty state.
                if (current.products.isEmpty() && !current.isRefreshing) {

                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {

                        EmptyStateView(icon = Icons.Default.Inventory2, title = stringResource(R.string.grossiste_no_products), subtitle = stringResource(R.string.grossiste_no_products_subtitle), actionText = stringResource(R.string.grossiste_create_first_product), onAction = onCreateProduct)

                    }

                } else {

                    val listState = rememberLazyListState()

                    // True once the last visible item is within three items of the end of the list
                    val shouldLoadMore by remember(current.products.size) {

                        // The count is the key, so the threshold is rebuilt after each page
                        // arrives. With 20 products the flag turns true once index 17 is laid out.
                        // Before any item is visible, the index falls back to 0, which already
                        // passes for lists of three or fewer.
                        derivedStateOf {

                            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()

                            (last?.index ?: 0) >= current.products.size - 3

                        }

                    }

                    // Keyed on the flag, the effect reruns only when the flag changes, so loadMore
                    // fires on a false-to-true change rather than on every scroll frame.
                    LaunchedEffect(shouldLoadMore) {

                        if (shouldLoadMore) {

                            viewModel.loadMore()

                        }

                    }

                    // Remembering the lambda per view model keeps one callback instance across
                    // recompositions.
                    PullToRefreshBox(isRefreshing = current.isRefreshing, onRefresh = remember(viewModel) {
                        {
                            viewModel.refresh()
                        }
                    }, modifier = Modifier.fillMaxSize()) {

                        VendorProductListContent(listState = listState, current = current, onEditProduct = onEditProduct, viewModel = viewModel, deleteConfirmId = deleteConfirmId)

                    }

                }

            }

        }

    }

}
