/*
 * Sends each edited tracking number to the view model's updateTrackingNumber through a
 * single-string callback object.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailUpdateTrackingNumber(
    private val viewModel: VendorOrderDetailViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateTrackingNumber(value)
    }
}
