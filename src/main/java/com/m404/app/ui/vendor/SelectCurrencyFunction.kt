/*
 * Forwards a chosen currency string to the view model's selectCurrency.
 */
package com.m404.app.ui.vendor

class SelectCurrencyFunction(
    private val viewModel: VendorAccountingViewModel
) : (String) -> Unit {
    override fun invoke(currency: String) {
        viewModel.selectCurrency(currency)
    }
}
