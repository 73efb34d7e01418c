/*
 * Function object; each call forwards to the view model's toggleShowOldCancelled.
 */
package com.m404.app.ui.orders

private class ToggleShowOldCancelledRef(private val viewModel: OrderListViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleShowOldCancelled()
}
