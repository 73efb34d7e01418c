/*
 * Renders a Material icon button showing the back arrow and passes each click straight to the
 * onBack callback given at construction.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Навигационная кнопка «назад» в верхней панели.
internal class BackIconButton(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        // The button has no visible text, so the content description is what screen readers
        // announce.
        IconButton(
            onClick = onBack,
            content = {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Назад",
                )
            },
        )
    }
}
