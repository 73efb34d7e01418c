/*
 * Wraps the edit-mode row in a full-width, half-opacity tertiary container surface that can be
 * called only inside an AnimatedVisibility block.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Bannière d'édition animée.
 */
@Composable
fun AnimatedVisibilityScope.MessageInputEditBanner(
    onCancelEdit: () -> Unit,
    text: MutableState<String>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f),
    ) {
        // Hands over the state object itself so the row can clear the draft.
        MessageInputEditBannerContent(onCancelEdit, text)
    }
}
