/*
 * Forwards a chosen period string to the view model's selectPeriod.
 */
package com.m404.app.ui.vendor

class SelectPeriodFunction(
    private val viewModel: VendorAccountingViewModel
) : (String) -> Unit {
    override fun invoke(period: String) {
        viewModel.selectPeriod(period)
    }
}
