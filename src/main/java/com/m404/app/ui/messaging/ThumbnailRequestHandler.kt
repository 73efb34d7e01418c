/*
 * Asks the view model to load thumbnail bytes for a media id.
 */
package com.m404.app.ui.messaging

class ThumbnailRequestHandler(
    private val viewModel: ThreadDetailViewModel,
) : (String) -> Unit {
    override fun invoke(mediaId: String) { viewModel.requestThumbnailBytes(mediaId) }
}
