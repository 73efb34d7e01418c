/*
 * Back-arrow icon button that passes clicks to the caller's callback; the auto-mirrored icon flips
 * in right-to-left layouts.
 */
package com.m404.app.ui.express

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ExpressProductsScreenBackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
}
