/*
 * Wraps an icon button showing the auto-mirrored back arrow as a composable function object, so it
 * can be passed wherever a no-argument composable slot is expected.
 */
package com.m404.app.ui.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackNavigationIcon(
    private val onBack: () -> Unit,
) : @Composable () -> Unit
{
    @Composable
    override fun invoke() {
        // A tap calls onBack directly, with no arguments and no extra handling.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Atras",
            )
        }
    }
}
