/*
 * Function object whose every call forwards to the view model's loadMore.
 */
package com.m404.app.ui.orders

private class LoadMoreRef(private val viewModel: OrderListViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
