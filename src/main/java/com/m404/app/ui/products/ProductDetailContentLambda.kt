/*
 * Maps each product detail UI state to a composable: a loading skeleton, a retryable error view,
 * or the full content.
 */
package com.m404.app.ui.products

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Holds the view model and click callbacks, so the composable below needs only the current state
 * as its parameter.
 */
internal class ProductDetailContentLambda(
    private val viewModel: ProductDetailViewModel,
    private val onProductClick: (String) -> Unit,
    private val onShopClick: (String) -> Unit
) {
    /**
     * As an extension on AnimatedContentScope, this can only be called where that scope is the
     * receiver, such as inside AnimatedContent.
     */
    @Composable
    fun AnimatedContentScope.Content(uiState: ProductDetailViewModel.UiState) {
        when (uiState) {
            is ProductDetailViewModel.UiState.Loading -> {
                SkeletonDetailScreen()
            }
            is ProductDetailViewModel.UiState.Error -> {
                // The message comes straight from the error state, and retry only calls refresh on
                // the view model.
                ApiErrorView(
                    message = uiState.message,
                    onRetry = { viewModel.refresh() }
                )
            }
            is ProductDetailViewModel.UiState.Content -> {
                ProductDetailContent(
                    uiState = uiState,
                    viewModel = viewModel,
                    onProductClick = onProductClick,
                    onShopClick = onShopClick
                )
            }
        }
    }
}
