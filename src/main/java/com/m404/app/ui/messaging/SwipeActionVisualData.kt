package com.m404.app.ui.messaging

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visual data for rendering a swipe action.
 * */
internal data class SwipeActionVisualData(
    val icon: ImageVector,
    val label: String,
    val color: Color
)
