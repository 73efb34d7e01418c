/*
 * Function object; each call triggers the view model's refresh.
 */
package com.m404.app.ui.orders

private class RefreshRef(private val viewModel: OrderListViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
