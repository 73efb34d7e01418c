/*
 * Wraps a back-arrow icon button as a composable function object that fits any no-argument
 * composable slot. Tapping it runs onBack, and the icon carries no content description.
 */
package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class AdminLogsBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @androidx.compose.runtime.Composable
    public override fun invoke() {
        androidx.compose.material3.IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
