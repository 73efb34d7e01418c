/*
 * Opens the media viewer for a tapped image or video message, or toggles its selection in
 * selection mode. Cached bytes are shown at once; otherwise the viewer enters a loading state
 * while a coroutine fetches them.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessageTapHandler(
    private val uiState: ThreadDetailViewModel.UiState,
    private val viewModel: ThreadDetailViewModel,
    private val coroutineScope: CoroutineScope,
    private val mediaBytesCache: State<Map<String, ByteArray>>,
    private val viewerMessage: MutableState<DisplayMessage?>,
    private val viewerBytes: MutableState<ByteArray?>,
    private val viewerLoading: MutableState<Boolean>,
) : (DisplayMessage) -> Unit {
    override fun invoke(msg: DisplayMessage) {
        // Uses the state captured at construction, and a non-Content state throws here.
        val content = uiState as ThreadDetailViewModel.UiState.Content
        if (content.isSelectionMode) {
            viewModel.toggleMessageSelection(msg.id)
        } else if (msg.media?.type == "image" || msg.media?.type == "video") {
            // A null mediaId also counts as uncached and takes the loading path.
            val bytes = msg.mediaId?.let { mediaBytesCache.value[it] }
            viewerMessage.value = msg
            if (bytes != null) {
                viewerBytes.value = bytes
                viewerLoading.value = false
            } else {
                // Not cached yet: show the viewer in loading state and fetch the bytes
                viewerLoading.value = true
                coroutineScope.launch {
                    val loaded = viewModel.getMediaBytes(msg)
                    // The identity check drops the result if another message was opened before the
                    // fetch returned, so the late bytes do not replace it.
                    if (viewerMessage.value === msg) {
                        viewerBytes.value = loaded
                        viewerLoading.value = false
                    }
                }
            }
        }
    }
}
