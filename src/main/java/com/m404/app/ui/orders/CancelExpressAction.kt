/*
 * No-argument callback object that forwards each call to viewModel.cancelExpress().
 */
package com.m404.app.ui.orders

internal class CancelExpressAction(
    private val viewModel: OrderDetailViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.cancelExpress()
    }
}
