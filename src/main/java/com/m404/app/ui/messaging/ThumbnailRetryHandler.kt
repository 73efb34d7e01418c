/*
 * Retries a thumbnail load with the same view-model request by media id.
 */
package com.m404.app.ui.messaging

class ThumbnailRetryHandler(
    private val viewModel: ThreadDetailViewModel,
) : (String) -> Unit {
    override fun invoke(mediaId: String) { viewModel.requestThumbnailBytes(mediaId) }
}
