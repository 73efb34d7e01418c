/*
 * Shows a back-arrow icon button that runs the given onBack callback on each tap.
 */
package com.m404.app.ui.vendor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun VendorReviewBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The icon has no content description, so accessibility services get no label for it.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
