/*
 * Draws a back-arrow icon button inside a composable and runs the onBack callback on each tap.
 */
package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AdminOrderDetailBackButton(
    val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The arrow flips in right-to-left layouts, and the null description gives screen
            // readers no label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
