/*
 * Compose content object that draws a back-arrow icon button and calls the supplied onBack
 * callback on each click.
 */
package com.m404.app.ui.orders

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The content description is null, so the arrow icon has no accessibility label of its
            // own.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
