/*
 * Maps each promo form state to its on-screen body, applying the given padding to every branch
 * that draws anything. Loading shows a skeleton, and Error shows a retry view that calls back into
 * the view model. Form hands off to the wizard, and Success draws nothing.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Corpo por estado do form de promo, exibido dentro do `AnimatedContent`.
 */
class VendorPromoFormStateContent(
    private val padding: PaddingValues,
    private val promoId: String?,
    private val viewModel: VendorPromoFormViewModel,
) {
    /**
     * Called from the AnimatedContent lambda with the state for that frame. While a frame fades
     * out, it keeps rendering its own old target rather than the newest state.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        target: VendorPromoFormViewModel.UiState,
    ) {
        when (target) {
            is VendorPromoFormViewModel.UiState.Loading -> {
                // Fills the padded area as a placeholder until the view model leaves Loading.
                SkeletonDetailScreen(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                )
            }

            is VendorPromoFormViewModel.UiState.Success -> {
                // Sucesso não renderiza nada.
            }

            is VendorPromoFormViewModel.UiState.Error -> {
                // Unlike the other branches, this Box is not sized to fill, so the error view
                // stays at its own size at the top-start of the padded area.
                Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                    // Retry reloads using the same promoId this screen was built with, which may
                    // be null.
                    ApiErrorView(
                        message = target.message,
                        onRetry = { viewModel.load(promoId) },
                    )
                }
            }

            is VendorPromoFormViewModel.UiState.Form -> {
                // Passes the Form state captured for this frame, so the wizard reads its fields
                // from target rather than from the shared state holder.
                PromoWizardContent(
                    state = target,
                    promoId = promoId,
                    viewModel = viewModel,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                )
            }
        }
    }
}
