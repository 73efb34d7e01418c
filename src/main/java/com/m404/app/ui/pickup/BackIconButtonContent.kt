/*
 * Drives an order's pickup step: it loads the order's state through PickupConfirmationViewModel
 * and switches between four views depending on that state. The composable collects the view
 * model's state flow and asks it to load the order whenever orderId changes. It then renders a
 * skeleton, an error with retry, the pickup codes or the confirmed view. AnimatedContent is keyed
 * on the state's class, so it animates only when the kind of state changes, and updates within one
 * state recompose in place.
 */
package com.m404.app.ui.pickup

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R

/**
 * The code the buyer shows the shop at pickup (QR and short code), until the shop confirms it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickupConfirmationScreen(
    orderId: String,
    onBack: () -> Unit,
    viewModel: PickupConfirmationViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every new state the view model emits.
    val uiState by viewModel.state.collectAsState()

    // Keyed on orderId: it runs on first composition and again only when a different order id is
    // passed, so ordinary recompositions do not trigger repeated loads.
    LaunchedEffect(orderId) { viewModel.load(orderId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { androidx.compose.material3.Text(stringResource(R.string.pickup_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        AnimatedContent(
            targetState = uiState,
            modifier = Modifier.padding(padding).fillMaxSize(),
            label = "pickup_state",
            contentKey = { it::class }
        ) { state ->
            when (state) {
                is PickupConfirmationViewModel.UiState.Loading -> {
                    SkeletonDetailScreen()
                }

                is PickupConfirmationViewModel.UiState.Error -> {
                    // Retry reuses the same orderId, so the view model reloads the same order.
                    ApiErrorView(
                        message = state.message,
                        onRetry = { viewModel.load(orderId) }
                    )
                }

                is PickupConfirmationViewModel.UiState.Confirmed -> {
                    ConfirmedView(
                        orderNumber = state.orderNumber,
                        message = state.message,
                    )
                }

                is PickupConfirmationViewModel.UiState.Content -> {
                    // Codes of the first confirmation
                    val qr = state.confirmations.firstOrNull()
                    // If the confirmations list is empty, qr is null and both code fields are
                    // passed as empty strings instead of failing. A change in remainingSeconds
                    // while the state stays Content does not restart the transition, because the
                    // key is still Content's class.
                    PickupCodeView(
                        orderNumber = state.orderNumber,
                        qrToken = qr?.qrToken ?: "",
                        shortCode = qr?.shortCode ?: "",
                        remainingSeconds = state.remainingSeconds,
                        pickupDescription = state.pickupDescription,
                    )
                }
            }
        }
    }
}
