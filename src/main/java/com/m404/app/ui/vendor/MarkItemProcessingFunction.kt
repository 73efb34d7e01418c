package com.m404.app.ui.vendor

/**
 * MarkItemProcessingFunction — extracted from VendorOrderDetailScreen.
 *
 * Marks an order item as processing by the vendor.
 */
internal class MarkItemProcessingFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<Int, Unit> {
    /**
     * A class rather than a lambda, so callers can remember one instance per view model.
     */
    override fun invoke(idx: Int) {
        viewModel.markItemProcessing(idx)
    }
}
