package com.m404.app.ui.messaging.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * AutoMirrored icons flip in right-to-left layouts, but Close does not. Screen readers skip these
 * icons because their descriptions are null.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
}

private val lambda2: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null, tint = Color.White)
}

private val lambda3: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null, tint = Color.White)
}
