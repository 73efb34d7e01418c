/*
 * Shows a preview of several pending attachments, backed by two MutableState holders that it
 * shares with its caller. Three callbacks handle sending, removing one item and cancelling, and
 * each one edits that shared state. Sending hands the whole batch to ThreadDetailViewModel and
 * then clears the list.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.m404.app.ui.messaging.components.MultiMediaPreview

@Suppress("unused", "UNUSED_PARAMETER")
internal class ThreadDetailMultiMediaPreview(
    private val viewModel: ThreadDetailViewModel,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val showMultiMediaPreview: MutableState<Boolean>,
) {
    @Composable
    public fun AnimatedVisibilityScope.Content() {
        // The send callback is rebuilt only when viewModel changes. The other two are remembered
        // once and stay current because they read the MutableState holders.
        MultiMediaPreview(pendingAttachments.value, remember(viewModel) { { attachments: List<PendingAttachment>, captions: Map<Int, String> ->
            showMultiMediaPreview.value = false
            // The first attachment's media type and MIME type apply to the whole batch, so the
            // list must be non-empty.
            viewModel.sendBatchMediaMessages(
                attachments.map { it.bytes to it.fileName },
                captions,
                attachments.first().mediaType,
                attachments.first().mimeType,
            )
            pendingAttachments.value = emptyList()
        } }, remember { { idx: Int ->
            val updated = pendingAttachments.value.toMutableList()
            updated.removeAt(idx)
            pendingAttachments.value = updated
            // Removing one item from a list of two leaves one (1 <= 1), so the preview closes.
            if (pendingAttachments.value.size <= 1) {
                showMultiMediaPreview.value = false
            }
        } }, remember { {
            // Cancelling hides the preview and drops every pending attachment.
            showMultiMediaPreview.value = false
            pendingAttachments.value = emptyList()
        } })
    }
}
