/*
 * Bundles an icon and a colour into one value.
 */
package com.m404.app.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class SwipeVisuals(val icon: ImageVector, val color: Color)
