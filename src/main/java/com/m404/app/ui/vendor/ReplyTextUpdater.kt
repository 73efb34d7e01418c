/*
 * Function object that forwards each edited reply text to updateReplyText.
 */
package com.m404.app.ui.vendor

class ReplyTextUpdater(private val viewModel: VendorReviewListViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateReplyText(text)
    }
}
