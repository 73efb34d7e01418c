/*
 * Picks the product-list body for one UiState: a headerless skeleton while loading, an error view
 * whose retry calls viewModel.load(), or a column with the delivery tabs over a pull-to-refresh
 * grid. The constructor holds the dependencies that every call shares, and invoke draws only from
 * the state it is given plus the surface tint. User actions (retry, tab change, refresh) go back
 * to the view model, which answers with a new state. The callbacks are wrapped in remember keyed
 * on viewModel, so children get the same lambda instances across recompositions.
 */
package com.m404.app.ui.products

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.m404.app.location.LocationProvider
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.products.components.DeliveryMode
import com.m404.app.ui.products.components.DeliveryModeTabSelector
import com.m404.shared.model.CategoryTreeItem

/**
 * Animated content of [ProductListScreen]: a skeleton while loading, an error view with retry,
 * or the delivery-mode tabs above the pull-to-refresh product grid.
 */
class ProductListAnimatedContent(
    private val viewModel: ProductListViewModel,
    private val animatedSurfaceTintDelegate: State<Color>,
    private val gridState: LazyGridState,
    private val onProductClick: (String) -> Unit,
    private val ctx: Context,
    private val locationProvider: LocationProvider,
    private val requestLocationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {

    /**
     * The invoke operator lets an instance be called like a composable function; each call renders
     * exactly one branch, chosen by the runtime type of state.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        state: ProductListViewModel.UiState,
    ) {
            when (state) {
                is ProductListViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
                is ProductListViewModel.UiState.Error -> ApiErrorView(
                    message = state.message,
                    onRetry = remember(viewModel) { { viewModel.load() } },
                )
                is ProductListViewModel.UiState.Content -> {
                    // Top-level categories followed by their direct children, flattened.
                    val allCategoryItems = remember(state.filters.categories) {
                        // Only one level of children is added, and grandchildren are left out; the
                        // list is rebuilt only when the categories list changes, because it is the
                        // remember key.
                        buildList<CategoryTreeItem> {
                            // For example, categories A (children A1, A2) and B (no children) give
                            // [A, A1, A2, B], with each parent placed before its children.
                            state.filters.categories.forEach { cat -> add(cat); cat.children.forEach { add(it) } }
                        }
                    }

                    // The tint's value is read here during composition, so each change of
                    // animatedSurfaceTintDelegate recomposes this column with the new background.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(animatedSurfaceTintDelegate.value),
                    ) {
                            // Доставка / Самовывоз tabs, shown above the feed in every content state.
                            DeliveryModeTabSelector(
                                selectedMode = state.deliveryMode,
                                onModeSelected = remember(viewModel) { { m: DeliveryMode -> viewModel.selectDeliveryMode(m) } },
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            )

                            // The whole feed pulls to refresh as one.
                            val onRefresh = remember(viewModel) { { viewModel.refresh() } }
                            // The spinner follows state.isRefreshing, so it stays visible until
                            // the view model emits a Content whose isRefreshing is false.
                            PullToRefreshBox(
                                isRefreshing = state.isRefreshing,
                                onRefresh = onRefresh,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // The grid gets the flattened categories plus the location
                                // provider and permission launcher; product clicks pass a String
                                // to onProductClick.
                                ProductListGrid(
                                    contentState = state,
                                    gridState = gridState,
                                    allCategoryItems = allCategoryItems,
                                    viewModel = viewModel,
                                    onProductClick = onProductClick,
                                    ctx = ctx,
                                    locationProvider = locationProvider,
                                    requestLocationPermission = requestLocationPermission,
                                )
                            }
                    }
                }
            }
    }
}
