/*
 * Sets the message the view model is replying to.
 */
package com.m404.app.ui.messaging

class ReplyHandler(
    private val viewModel: ThreadDetailViewModel,
) : (DisplayMessage) -> Unit {
    override fun invoke(msg: DisplayMessage) { viewModel.setReplyingTo(msg) }
}
