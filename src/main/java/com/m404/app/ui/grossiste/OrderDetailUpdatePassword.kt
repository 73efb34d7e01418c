/*
 * Sends each new password value to the view model's updatePassword through a single-string
 * callback object.
 */
package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class OrderDetailUpdatePassword(
    private val viewModel: VendorOrderDetailViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updatePassword(value)
    }
}
