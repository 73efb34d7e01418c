/*
 * Function object that forwards a reply submission to the view model's submitReply.
 */
package com.m404.app.ui.vendor

class ReplySubmitter(private val viewModel: VendorReviewListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitReply()
    }
}
