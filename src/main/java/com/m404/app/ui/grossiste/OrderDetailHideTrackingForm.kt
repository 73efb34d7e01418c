/*
 * Wraps the view model's hideTrackingForm call as a plain no-argument callback object.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailHideTrackingForm(
    private val viewModel: VendorOrderDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideTrackingForm()
    }
}
