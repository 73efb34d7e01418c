/*
 * A no-argument function that calls the view model's toggleCompare on each invocation.
 */
package com.m404.app.ui.vendor

class ToggleCompareFunction(
    private val viewModel: VendorAccountingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleCompare()
    }
}
