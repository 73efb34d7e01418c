/*
 * Draws a floating action button in the theme's primary colors whose only effect on click is to
 * set the passed-in showNewDialogState to true; this code never sets it back to false, so
 * resetting it is left to whoever owns that state.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun AnimatedVisibilityScope.FabContent(
    showNewDialogState: MutableState<Boolean>
) {
    // Remembered without keys, the lambda is created once and keeps writing to the state object
    // passed on first composition.
    val onClick = remember { { showNewDialogState.value = true } }
    FloatingActionButton(
        onClick = onClick,
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    ) {
        Icon(Icons.Default.Add, contentDescription = null)
    }
}
