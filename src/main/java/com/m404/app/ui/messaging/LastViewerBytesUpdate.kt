package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

/**
 * Keeps the last displayed viewer bytes in sync while the media viewer is open.
 */
internal fun updateLastViewerBytes(
    viewerMessage: MutableState<DisplayMessage?>,
    viewerBytes: MutableState<ByteArray?>,
    lastViewerBytes: MutableState<ByteArray?>,
) {
    // Copies only while a message is open, so after closing, the last bytes stay available.
    if (viewerMessage.value != null) {
        lastViewerBytes.value = viewerBytes.value
    }
}
