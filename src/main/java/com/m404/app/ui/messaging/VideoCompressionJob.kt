/*
 * Compresses a picked video in the background and stages the result for sending. It sets the view
 * model's compression flag and progress, extracts a thumbnail, then compresses while relaying
 * percent updates. On success it fills every pending video field. On failure it writes an error
 * into the Content state.
 */
package com.m404.app.ui.messaging

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.m404.app.video.VideoCompressor
import com.m404.app.video.VideoThumbnailExtractor

internal suspend fun runVideoCompression(
    viewModel: ThreadDetailViewModel,
    context: Context,
    videoUri: Uri,
    pendingVideoBytes: MutableState<ByteArray?>,
    pendingVideoThumbnailBytes: MutableState<ByteArray?>,
    pendingVideoDuration: MutableState<Int?>,
    pendingVideoWidth: MutableState<Int?>,
    pendingVideoHeight: MutableState<Int?>,
    pendingVideoMimeType: MutableState<String?>,
) {
    // The progress reset to 0 keeps a value from an earlier run from showing.
    viewModel._isCompressingVideo.value = true
    viewModel._videoCompressionProgress.value = 0

    // The finally clears the busy flag even when extraction or compression throws. In that case
    // the exception propagates and no pending field changes.
    val (thumbnail, result) = try {
        // The thumbnail is taken before compression starts and may be null.
        val extracted = VideoThumbnailExtractor.extract(context, videoUri)
        extracted to
            VideoCompressor.compress(context, videoUri) { percent ->
                viewModel._videoCompressionProgress.value = percent
            }
    } finally {
        viewModel._isCompressingVideo.value = false
    }
    result
        .onSuccess { compressed ->
            pendingVideoBytes.value = compressed.bytes
            // A missing thumbnail leaves the pending thumbnail null while the video itself is
            // still staged.
            pendingVideoThumbnailBytes.value = thumbnail?.jpegBytes
            pendingVideoDuration.value = compressed.durationSeconds
            pendingVideoWidth.value = compressed.width
            pendingVideoHeight.value = compressed.height
            pendingVideoMimeType.value = compressed.mimeType
        }.onFailure { error ->
            (viewModel.state.value as? ThreadDetailViewModel.UiState.Content)?.let {
                // The error is recorded only when the state is Content. In any other state the
                // failure leaves no trace.
                viewModel._state.value = it.copy(errorMessage = error.message ?: "Compression failed")
            }
        }
}
