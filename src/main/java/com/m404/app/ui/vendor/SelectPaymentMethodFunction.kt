/*
 * Forwards a chosen payment method string to the view model's selectPaymentMethod.
 */
package com.m404.app.ui.vendor

class SelectPaymentMethodFunction(
    private val viewModel: VendorAccountingViewModel
) : (String) -> Unit {
    override fun invoke(paymentMethod: String) {
        viewModel.selectPaymentMethod(paymentMethod)
    }
}
