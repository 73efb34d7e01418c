package com.m404.app.ui.vendor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

// Content shown for each form state inside the screen's AnimatedContent.
@Composable
internal fun AnimatedContentScope.VendorProductFormAnimatedContent(
    targetState: VendorProductFormViewModel.UiState,
    paddingValues: PaddingValues,
    viewModel: VendorProductFormViewModel,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    productId: String?,
) {
    // Every branch that draws something applies the caller's paddingValues. Loading and Form also
    // fill the whole size, while the Error box sizes to its content.
    when (targetState) {
        is VendorProductFormViewModel.UiState.Loading -> SkeletonDetailScreen(modifier = Modifier.fillMaxSize().padding(paddingValues))
        is VendorProductFormViewModel.UiState.Error -> Box(modifier = Modifier.padding(paddingValues)) {
            // Retry chooses the reload by productId: non-null reloads that product through
            // loadForEdit, and null starts over with loadForCreate.
            ApiErrorView(
                message = targetState.message,
                onRetry = {
                    if (productId != null) viewModel.loadForEdit(productId) else viewModel.loadForCreate()
                },
            )
        }
        is VendorProductFormViewModel.UiState.Success -> {
            // Nothing is drawn for Success
        }
        is VendorProductFormViewModel.UiState.Form -> ProductWizardContent(
            form = targetState,
            viewModel = viewModel,
            onPickImages = { imagePickerLauncher.launch("image/*") },
            modifier = Modifier.fillMaxSize().padding(paddingValues),
        )
    }
}
