/*
 * Retries loading a message's media bytes through the same view-model request.
 */
package com.m404.app.ui.messaging

class MediaBytesRetryHandler(
    private val viewModel: ThreadDetailViewModel,
) : (DisplayMessage) -> Unit {
    override fun invoke(msg: DisplayMessage) { viewModel.requestMediaBytes(msg) }
}
