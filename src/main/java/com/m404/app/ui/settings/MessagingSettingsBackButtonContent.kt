/*
 * Renders an icon button with a back arrow; tapping it calls the onBack lambda given at
 * construction, so navigation is left to whoever builds this content.
 */
package com.m404.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back navigation button of the messaging settings top bar. */
class MessagingSettingsBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
    }
}
