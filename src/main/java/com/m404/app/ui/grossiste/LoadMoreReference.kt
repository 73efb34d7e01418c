package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderListViewModel

/** Bound reference to [VendorOrderListViewModel.loadMore]. */
private fun loadMoreReference(viewModel: VendorOrderListViewModel): () -> Unit =
    viewModel::loadMore
