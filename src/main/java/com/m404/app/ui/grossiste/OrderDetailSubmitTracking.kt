/*
 * Turns the view model's submitTracking call into a no-argument function object for click
 * handlers.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailSubmitTracking(
    private val viewModel: VendorOrderDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.submitTracking()
    }
}
