/*
 * Provides a back arrow button as a composable function object that runs the given callback when
 * it is clicked.
 */
package com.m404.app.ui.grossiste

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class GrossisteOrderDetailBackButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
