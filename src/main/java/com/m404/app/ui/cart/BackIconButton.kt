/*
 * Wraps a back callback in a Compose icon button showing the auto-mirrored back arrow, which flips
 * for right-to-left layouts.
 */
package com.m404.app.ui.cart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back-nav arrow for the cart top bar.
 */
internal class BackIconButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each tap calls onBack directly.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
