/*
 * Holds a status's display color, label and optional icon together as one immutable value.
 */
package com.m404.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StatusInfo(
    val color: Color,
    val label: String,
    val icon: ImageVector?,
)
