/*
 * Shows the full-screen media viewer for a message and wires its close, back and forward actions
 * back into shared state. It draws from lastViewerMessage and lastViewerBytes rather than the live
 * viewerMessage and viewerBytes. Every exit path clears only the live pair, so the last content
 * stays drawn while the enclosing animated visibility hides it. Forwarding stores the message,
 * opens the picker and asks the view model to load threads before it closes the viewer.
 */
package com.m404.app.ui.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Full-screen media viewer shown for the last opened message; back closes it.
 */
@Composable
internal fun AnimatedVisibilityScope.ThreadDetailViewerContent(
    viewerMessage: MutableState<DisplayMessage?>,
    viewerBytes: MutableState<ByteArray?>,
    lastViewerMessage: MutableState<DisplayMessage?>,
    lastViewerBytes: MutableState<ByteArray?>,
    viewerLoading: MutableState<Boolean>,
    downloadProgress: State<Map<String, Int>>,
    forwardingMessage: MutableState<DisplayMessage?>,
    showForwardPicker: MutableState<Boolean>,
    viewModel: ThreadDetailViewModel,
) {
    // Back clears only the live viewer values, just as onClose does.
    BackHandler(
        onBack = {
            viewerMessage.value = null
            viewerBytes.value = null
        },
    )
    // Nothing renders until a last message exists. The media type falls back to "image", the MIME
    // type to an empty string, and progress to 0 when there is no mediaId or no map entry for it.
    lastViewerMessage.value?.let { msg ->
        MediaViewer(
            mediaType = msg.media?.type ?: "image",
            mediaBytes = lastViewerBytes.value,
            mimeType = msg.media?.mimeType ?: "",
            isLoading = viewerLoading.value,
            downloadProgress = msg.mediaId?.let { downloadProgress.value[it] } ?: 0,
            onClose = {
                viewerMessage.value = null
                viewerBytes.value = null
            },
            onForward = {
                forwardingMessage.value = msg
                showForwardPicker.value = true
                viewModel.loadForwardThreads()
                viewerMessage.value = null
                viewerBytes.value = null
            },
        )
    }
}
