/*
 * Renders the promo form's content area and cross-fades between view-model states. The caller
 * provides the state holder, the promo id and the view model. On each animated frame, these are
 * passed with the padding to VendorPromoFormStateContent, which draws that frame's state.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Conteúdo do Scaffold: alterna entre os estados do form com fade. */
class VendorPromoFormPaddingContent(
    private val state: State<VendorPromoFormViewModel.UiState>,
    private val promoId: String?,
    private val viewModel: VendorPromoFormViewModel,
) {
    /**
     * Reading state.value during composition means each new state object recomposes this call and
     * gives AnimatedContent a new target.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
            // contentKey is the state's class, so the 70 ms fade-in and fade-out (run together)
            // only plays when the subtype changes, such as Loading to Form. A new Form instance
            // with edited fields keeps the same key and recomposes in place without animating.
            AnimatedContent(
                targetState = state.value,
                transitionSpec = {
                    fadeIn(animationSpec = tween(70)) togetherWith
                        fadeOut(animationSpec = tween(70))
                },
                contentKey = { it::class },
                label = "promo-form-state",
            ) { current ->
                VendorPromoFormStateContent(
                    padding = padding,
                    promoId = promoId,
                    viewModel = viewModel,
                )(this, current)
        }
    }
}
