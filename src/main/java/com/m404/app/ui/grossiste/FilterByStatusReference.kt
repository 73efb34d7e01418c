package com.m404.app.ui.grossiste

import com.m404.app.ui.vendor.VendorOrderListViewModel

/** Bound reference to [VendorOrderListViewModel.filterByStatus]. */
private fun filterByStatusReference(viewModel: VendorOrderListViewModel): (String) -> Unit =
    viewModel::filterByStatus
