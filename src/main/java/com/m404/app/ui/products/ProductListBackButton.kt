/*
 * Draws a back-arrow icon button that calls the supplied onBack lambda when it is tapped.
 */
package com.m404.app.ui.products

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@JvmInline
value class ProductListBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            // The AutoMirrored arrow flips to point the other way in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
