package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.m404.app.ui.theme.Sizes

/**
 * A null description makes the icon decorative for accessibility. The size modifier replaces
 * Icon's default 24dp size.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(Sizes.iconMedium),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
