/*
 * No-argument callback object that forwards each call to viewModel.confirmExpressDelivery().
 */
package com.m404.app.ui.orders

internal class ConfirmExpressDeliveryAction(
    private val viewModel: OrderDetailViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.confirmExpressDelivery()
    }
}
