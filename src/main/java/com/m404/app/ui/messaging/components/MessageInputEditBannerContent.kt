package com.m404.app.ui.messaging.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Takes the caller's MutableState itself rather than a copy of its text.
 */
@Composable
fun MessageInputEditBannerContent(
    onCancelEdit: () -> Unit,
    text: MutableState<String>,
) {
    TODO("Not yet implemented")
}
