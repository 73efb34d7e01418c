/*
 * Function object forwarding each status argument, null included, to filterByStatus.
 */
package com.m404.app.ui.orders

private class FilterByStatusRef(private val viewModel: OrderListViewModel) : (String?) -> Unit {
    override fun invoke(arg: String?) = viewModel.filterByStatus(arg)
}
