package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderListViewModel

/** Bound reference to [VendorOrderListViewModel.refresh]. */
private fun refreshReference(viewModel: VendorOrderListViewModel): () -> Unit =
    viewModel::refresh
