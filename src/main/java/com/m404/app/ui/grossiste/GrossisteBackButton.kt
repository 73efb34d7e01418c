/*
 * Holds a back callback and, when invoked as a composable, draws an icon button showing a back
 * arrow that mirrors in right-to-left layouts.
 */
package com.m404.app.ui.grossiste

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class GrossisteBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Each tap calls the callback given at construction.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
