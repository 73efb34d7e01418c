/*
 * Renders the back arrow as an icon button that calls the given onBack callback when tapped.
 */
package com.m404.app.ui.disputes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
internal fun DisputeDetailBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Auto-mirrored, so the arrow flips for right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }
}
