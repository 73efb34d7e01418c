/*
 * Shows the express checkout screen by passing the current UI state, view model and number
 * formatter to ExpressCheckoutStateContent inside a cross-fading container.
 */
package com.m404.app.ui.express

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import java.text.NumberFormat

/**
 * The caller's padding is applied to the animated container, so outgoing and incoming content
 * share the same insets.
 */
@Composable
internal fun ExpressCheckoutPane(
    padding: PaddingValues,
    state: State<ExpressCheckoutViewModel.UiState>,
    viewModel: ExpressCheckoutViewModel,
    formatter: NumberFormat,
) {
    // Reading state.value here subscribes this composable, so each new UiState recomposes it.
    val uiState = state.value
    // The fade-in lasts 70 ms and the fade-out 35 ms, so the old content is fully gone halfway
    // through the new content's appearance.
    AnimatedContent(
        targetState = uiState,
        modifier = Modifier.fillMaxSize().padding(padding),
        transitionSpec = {
            fadeIn(animationSpec = tween(durationMillis = 70)) togetherWith fadeOut(
                animationSpec = tween(
                    durationMillis = 35
                )
            )
        },
        label = "screenState",
        // Animate only when the state type changes, not on every update within a type.
        contentKey = { it::class },
    ) { currentUiState ->
        ExpressCheckoutStateContent(
            currentState = currentUiState,
            viewModel = viewModel,
            formatter = formatter,
        )
    }
}
