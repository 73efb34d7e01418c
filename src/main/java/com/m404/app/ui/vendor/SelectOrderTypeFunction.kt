/*
 * Forwards a chosen order type string to the view model's selectOrderType.
 */
package com.m404.app.ui.vendor

class SelectOrderTypeFunction(
    private val viewModel: VendorAccountingViewModel
) : (String) -> Unit {
    override fun invoke(orderType: String) {
        viewModel.selectOrderType(orderType)
    }
}
