/*
 * Builds the body lambda for a content slot that supplies PaddingValues. The body is a horizontal
 * pager whose pages come from VendorCatalogPagerPageContent. Nothing is drawn until the caller
 * invokes the returned lambda inside composition.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * The outer padding is applied after fillMaxSize, so the pager fills its space but stays inset by
 * the given padding. Both view models, all three state holders and the click callbacks pass
 * unchanged to the page factory. pagerState decides which page index that factory receives.
 */
@Composable
internal fun VendorCatalogPagerContent(
    pagerState: PagerState,
    viewModel: VendorCatalogBrowseViewModel,
    onProductClick: (String) -> Unit,
    shopsViewModel: VendorCatalogShopsViewModel,
    onShopClick: (String) -> Unit,
    browseState: State<VendorCatalogBrowseViewModel.UiState>,
    searchQuery: MutableState<String>,
    shopsState: State<VendorCatalogShopsViewModel.UiState>,
):
 @Composable (PaddingValues) -> Unit = { padding ->
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize().padding(padding),
        pageContent = VendorCatalogPagerPageContent(
            viewModel = viewModel,
            onProductClick = onProductClick,
            shopsViewModel = shopsViewModel,
            onShopClick = onShopClick,
            browseState = browseState,
            searchQuery = searchQuery,
            shopsState = shopsState,
        ),
    )
}
