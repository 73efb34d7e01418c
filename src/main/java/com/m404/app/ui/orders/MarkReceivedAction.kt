/*
 * No-argument callback object that forwards each call to viewModel.markReceived().
 */
package com.m404.app.ui.orders

internal class MarkReceivedAction(
    private val viewModel: OrderDetailViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.markReceived()
    }
}
