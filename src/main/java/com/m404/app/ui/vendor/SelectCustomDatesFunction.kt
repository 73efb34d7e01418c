/*
 * Forwards start and end date strings, unchanged and in that order, to selectCustomDates.
 */
package com.m404.app.ui.vendor

class SelectCustomDatesFunction(
    private val viewModel: VendorAccountingViewModel
) : (String, String) -> Unit {
    override fun invoke(startDate: String, endDate: String) {
        viewModel.selectCustomDates(startDate, endDate)
    }
}
