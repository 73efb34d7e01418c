/*
 * Wraps the attachment preview row in a full-width surface and, as an AnimatedVisibilityScope
 * extension, can be called only inside an AnimatedVisibility content block.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Bannière d'attachement animée.
 */
@Composable
fun AnimatedVisibilityScope.MessageInputAttachmentBanner(
    pendingImageBytes: ByteArray?,
    onCancelAttachment: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
    ) {
        // Arguments pass through unchanged; the row itself handles null bytes or a null callback.
        MessageInputAttachmentContent(pendingImageBytes, onCancelAttachment)
    }
}
