/*
 * Draws a toolbar back icon button that calls onBack when tapped.
 */
package com.m404.app.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun GroupSettingsBackButton(onBack: () -> Unit) {
    // The AutoMirrored arrow flips direction in right-to-left layouts.
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
}
