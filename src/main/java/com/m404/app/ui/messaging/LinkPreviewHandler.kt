/*
 * Passes a URL to the view model to fetch its link preview.
 */
package com.m404.app.ui.messaging

class LinkPreviewHandler(
    private val viewModel: ThreadDetailViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) { viewModel.fetchLinkPreview(url) }
}
