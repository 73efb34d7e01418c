/*
 * Draws a back-arrow button that calls onBack when tapped; the AutoMirrored arrow flips in
 * right-to-left layouts.
 */
package com.m404.app.ui.grossiste

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun GrossisteBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
