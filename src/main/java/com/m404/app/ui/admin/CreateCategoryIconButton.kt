/*
 * Draws a plus-icon button that calls onCreateCategory when tapped. Because invoke is a composable
 * RowScope extension, it can only be called inside a Row.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class CreateCategoryIconButton(
    private val onCreateCategory: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = onCreateCategory) {
            // The content description is a hard-coded literal that screen readers announce.
            Icon(Icons.Default.Add, contentDescription = "Добавить категорию")
        }
    }
}
