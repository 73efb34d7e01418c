/*
 * Forwards a chosen grouping string to the view model's selectGroupBy.
 */
package com.m404.app.ui.vendor

class SelectGroupByFunction(
    private val viewModel: VendorAccountingViewModel
) : (String) -> Unit {
    override fun invoke(groupBy: String) {
        viewModel.selectGroupBy(groupBy)
    }
}
