/*
 * Extracts a thumbnail and compresses a picked video while the view model shows a busy flag and
 * progress, then puts the bytes and metadata into the caller's pending states or sets an error
 * message.
 */
package com.m404.app.ui.messaging

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.m404.app.video.VideoCompressor
import com.m404.app.video.VideoThumbnailExtractor

internal suspend fun processVideoCapture(
    viewModel: ThreadDetailViewModel,
    context: Context,
    uri: Uri,
    pendingVideoBytes: MutableState<ByteArray?>,
    pendingVideoThumbnailBytes: MutableState<ByteArray?>,
    pendingVideoDuration: MutableState<Int?>,
    pendingVideoWidth: MutableState<Int?>,
    pendingVideoHeight: MutableState<Int?>,
    pendingVideoMimeType: MutableState<String?>,
) {
    // Progress restarts at zero so the previous run's percentage is not shown.
    viewModel._isCompressingVideo.value = true
    viewModel._videoCompressionProgress.value = 0

    val (thumbnail, result) = try {
        val extracted = VideoThumbnailExtractor.extract(context, uri)
        extracted to VideoCompressor.compress(context, uri) { progress ->
            viewModel._videoCompressionProgress.value = progress
        }
    } finally {
        // Runs even when extraction or compression throws, so the busy flag is always cleared.
        viewModel._isCompressingVideo.value = false
    }

    result.onSuccess { compressed ->
        pendingVideoBytes.value = compressed.bytes
        // A null thumbnail still keeps the compressed video, just without preview bytes.
        pendingVideoThumbnailBytes.value = thumbnail?.jpegBytes
        pendingVideoDuration.value = compressed.durationSeconds
        pendingVideoWidth.value = compressed.width
        pendingVideoHeight.value = compressed.height
        pendingVideoMimeType.value = compressed.mimeType
    }
    result.onFailure { e ->
        val current = viewModel.state.value
        // Only a Content state can carry the message; in any other state the failure sets nothing.
        if (current is ThreadDetailViewModel.UiState.Content) {
            viewModel._state.value = current.copy(
                errorMessage = e.message ?: "Compression failed"
            )
        }
    }
}
