/*
 * Provides an icon button showing a back arrow as a composable lambda, and calls onBack when the
 * button is tapped.
 */
package com.m404.app.ui.vendor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class VendorBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
        ) {
            // The auto-mirrored icon flips automatically in right-to-left layouts.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
