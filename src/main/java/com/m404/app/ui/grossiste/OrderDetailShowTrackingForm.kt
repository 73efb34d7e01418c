/*
 * Forwards an item index to the view model's showTrackingForm, so it can serve as a callback.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailShowTrackingForm(
    private val viewModel: VendorOrderDetailViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.showTrackingForm(index)
    }
}
