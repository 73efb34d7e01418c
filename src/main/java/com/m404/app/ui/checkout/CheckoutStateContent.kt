/*
 * Renders the checkout body for a single UiState, as the content of an animated switch between
 * states. Loading shows a skeleton, Error shows an error view with retry, Success shows a centred
 * spinner, and Content shows the full checkout layout. The one view model instance is shared with
 * the retry action and with CheckoutContent.
 */
package com.m404.app.ui.checkout

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

internal class CheckoutStateContent(
    private val viewModel: CheckoutViewModel
) : @Composable (AnimatedContentScope, CheckoutViewModel.UiState) -> Unit {
    @Composable
    public override fun invoke(animScope: AnimatedContentScope, currentState: CheckoutViewModel.UiState) {
        // Each UiState case checked here maps to exactly one composable, so a state added to
        // UiState needs its own branch.
        when (currentState) {
            is CheckoutViewModel.UiState.Loading -> {
                SkeletonDetailScreen()
            } 
            is CheckoutViewModel.UiState.Error -> {
                val error = currentState.message
                val vm: CheckoutViewModel = viewModel
                ApiErrorView(
                    message = error,
                    onRetry = remember(vm) { {
                          vm.refresh()
                      } },
                )
            } 
            is CheckoutViewModel.UiState.Success -> {
                // Success is drawn as a full-size centred spinner rather than the checkout layout;
                // only the Content state renders CheckoutContent.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } 
            is CheckoutViewModel.UiState.Content -> {
                // Content gets the whole checkout layout filling the available space, with the
                // same view model passed in for its actions.
                CheckoutContent(
                    state = currentState,
                    viewModel = viewModel,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
