/*
 * Passes each new carrier string straight to the view model's updateCarrier through a
 * single-string callback object.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailUpdateCarrier(
    private val viewModel: VendorOrderDetailViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateCarrier(value)
    }
}
