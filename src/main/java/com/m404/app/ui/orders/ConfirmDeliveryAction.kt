/*
 * No-argument callback object that forwards each call to viewModel.confirmDelivery().
 */
package com.m404.app.ui.orders

internal class ConfirmDeliveryAction(
    private val viewModel: OrderDetailViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.confirmDelivery()
    }
}
