/*
 * Wraps the search bar content in a full-width surface tinted with the theme's error container
 * colour, and passes the held UI state through to SearchBarContent.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SearchBarVisibility(
    private val state: ThreadDetailViewModel.UiState,
) {

    @Composable
    fun invoke(
        `$this$AnimatedVisibility`: AnimatedVisibilityScope,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            SearchBarContent(state = state)
        }
    }
}
