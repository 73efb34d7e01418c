package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.vendor.VendorShopDetails
import com.m404.app.ui.vendor.VendorShopViewModel

/** The wholesaler's shop, as the vendor's shop screen shows it; without a shop, an invitation to create one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrossisteShopScreen(
    onBack: () -> Unit,
    onEditMainShop: () -> Unit,
    onAddSubShop: () -> Unit,
    onOpenShop: (String) -> Unit,
    viewModel: VendorShopViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val content = remember(viewModel) { GrossisteShopContent(viewModel, onAddSubShop, onEditMainShop, onOpenShop) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.grossiste_my_shop)) },
                navigationIcon = { GrossisteBackIcon(onBack) },
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) },
            label = "grossisteShopState",
            modifier = Modifier.fillMaxSize().padding(padding),
            contentKey = { it::class },
        ) { s -> content(this, s) }
    }
}

@Composable
internal fun BoxScope.GrossisteShopLoaded(
    uiState: VendorShopViewModel.UiState.Content,
    onEditShop: () -> Unit,
    onViewShop: (String) -> Unit,
    viewModel: VendorShopViewModel,
) = VendorShopDetails(uiState, onEditShop, onViewShop, viewModel)
