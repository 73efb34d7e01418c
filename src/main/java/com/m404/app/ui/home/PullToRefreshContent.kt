/*
 * Renders the home screen's scrollable content: a top spacer, then up to three optional horizontal
 * sections (featured categories, popular products, new products), each drawn only when its list is
 * non-empty. The class holds the UI state and click callbacks, and its BoxScope invoke builds the
 * layout from them. Item clicks pass the item's id string to the matching callback.
 */
package com.m404.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem

/**
 * The state must be the Content variant when invoke runs, because the body casts it without a
 * check.
 */
private class PullToRefreshContent(
    private val currentState: HomeViewModel.UiState,
    private val onSeeAllCategories: () -> Unit,
    private val onCategoryClick: (String) -> Unit,
    private val onSeeAllProducts: () -> Unit,
    private val onProductClick: (String) -> Unit,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // The whole column scrolls vertically, while each section scrolls horizontally through its
        // own LazyRow.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(16.dp))
            // Any other UiState subtype makes this cast throw ClassCastException, so callers must
            // switch on the state before calling.
            with(currentState as HomeViewModel.UiState.Content) {
                // An empty list skips the header, the row and the trailing 24dp spacer together,
                // so no blank section remains.
                if (featuredCategories.isNotEmpty()) {
                    SectionHeader(stringResource(R.string.home_categories), onSeeAllCategories)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys come from category ids, so two categories with the same id in this
                        // list would break the row's key uniqueness.
                        itemsIndexed(
                            featuredCategories,
                            key = { _, cat -> cat.id }
                        ) { _, cat ->
                            CategoryItem(
                                name = cat.name,
                                imageUrl = cat.imagePreviewUrl,
                                crystalCount = cat.crystalCount,
                                onClick = { onCategoryClick(cat.id) }
                            )
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                // Both product sections send "see all" to the same onSeeAllProducts callback.
                if (popularProducts.isNotEmpty()) {
                    SectionHeader(
                        stringResource(R.string.home_popular_products),
                        onSeeAllProducts,
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        itemsIndexed(
                            popularProducts,
                            key = { _, p -> p.id }
                        ) { index, product ->
                            AnimatedListItem(index = index) {
                                ProductCard(
                                    name = product.name,
                                    masterImageUrl = product.masterImageUrl,
                                    price = product.price,
                                    discountPercent = product.discountPercent,
                                    originalPriceRemoved = product.discountPercent > 0,
                                    categoryName = product.categoryName,
                                    onClick = { onProductClick(product.id) },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                if (recentProducts.isNotEmpty()) {
                    SectionHeader(stringResource(R.string.home_new_products), onSeeAllProducts)
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        itemsIndexed(
                            recentProducts,
                            key = { _, p -> "recent_${p.id}" }
                        ) { _, product ->
                            ProductCard(
                                name = product.name,
                                masterImageUrl = product.masterImageUrl,
                                price = product.price,
                                discountPercent = product.discountPercent,
                                originalPriceRemoved = product.discountPercent > 0,
                                categoryName = product.categoryName,
                                onClick = { onProductClick(product.id) },
                            )
                        }
                    }
                    // This trailing spacer leaves 24dp below the last section that is shown.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
