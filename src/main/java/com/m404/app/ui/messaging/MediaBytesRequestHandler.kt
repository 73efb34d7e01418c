/*
 * Asks the view model to load the media bytes of a message.
 */
package com.m404.app.ui.messaging

class MediaBytesRequestHandler(
    private val viewModel: ThreadDetailViewModel,
) : (DisplayMessage) -> Unit {
    override fun invoke(msg: DisplayMessage) { viewModel.requestMediaBytes(msg) }
}
