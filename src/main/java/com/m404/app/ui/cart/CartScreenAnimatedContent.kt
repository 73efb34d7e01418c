/*
 * Renders the cart screen's body for one CartViewModel.UiState, choosing a skeleton list, an error
 * view with retry, an empty view or the cart content. The caller builds an instance once with the
 * view model, the navigation callbacks and a removal-target state, then invokes it with each new
 * state.
 */
package com.m404.app.ui.cart

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen

/**
 * itemToRemove belongs to the caller: this class only writes an item id into it when the user asks
 * to remove an item, and never reads or clears it or removes anything through the view model.
 */
internal class CartScreenAnimatedContent(
    private val viewModel: CartViewModel,
    private val onContinueShopping: () -> Unit,
    private val onCheckout: () -> Unit,
    private val itemToRemove: MutableState<Int?>,
) {
    /**
     * As an operator invoke, an instance is called like a function, as instance(scope, state); the
     * scope argument is not read in this body.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, state: CartViewModel.UiState) {
        // Error and Content both reload through viewModel.refresh, quantity changes go straight to
        // updateQuantity, and the Empty action only calls onContinueShopping.
        when (state) {
            is CartViewModel.UiState.Loading ->
                SkeletonListScreen(Modifier, false, false)
            is CartViewModel.UiState.Error ->
                ApiErrorView(message = state.message, onRetry = { viewModel.refresh() })
            is CartViewModel.UiState.Empty ->
                EmptyStateView(
                    icon = Icons.Filled.ShoppingCart,
                    message = state.message,
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = stringResource(com.m404.app.R.string.cart_continue_shopping),
                    onAction = onContinueShopping
                )
            is CartViewModel.UiState.Content ->
                CartContent(
                    content = state,
                    onQuantityChange = viewModel::updateQuantity,
                    onRemove = { id -> itemToRemove.value = id },
                    onCheckout = onCheckout,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize()
                )
        }
    }
}
