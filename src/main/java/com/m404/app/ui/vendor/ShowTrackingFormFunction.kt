package com.m404.app.ui.vendor

/**
 * ShowTrackingFormFunction — extracted from VendorOrderDetailScreen.
 *
 * Shows the tracking form for an order item.
 */
internal class ShowTrackingFormFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<Int, Unit> {
    /**
     * Receives the item index that the tracking form is opened for.
     */
    override fun invoke(idx: Int) {
        viewModel.showTrackingForm(idx)
    }
}
