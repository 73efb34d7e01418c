package com.m404.app.ui.messaging

/**
 * Sends the pictures picked together (the multi-media preview's batch): one message each, in the
 * preview's order; the caption typed on a page, if any, is that picture's message text.
 */
fun ThreadDetailViewModel.sendBatchMediaMessages(
    files: List<Pair<ByteArray, String>>,
    captions: Map<Int, String>,
    mediaType: String,
    mimeType: String,
) {
    files.forEachIndexed { index, (bytes, fileName) ->
        sendMediaMessage(bytes, fileName, mediaType, mimeType, caption = captions[index]?.takeIf { it.isNotBlank() })
    }
}
