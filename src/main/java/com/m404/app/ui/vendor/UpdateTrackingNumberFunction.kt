package com.m404.app.ui.vendor

/**
 * UpdateTrackingNumberFunction — extracted from VendorOrderDetailScreen.
 *
 * Updates the tracking number in the form.
 */
internal class UpdateTrackingNumberFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<String, Unit> {
    /**
     * Called with the full field text on each edit, not a delta.
     */
    override fun invoke(v: String) {
        viewModel.updateTrackingNumber(v)
    }
}
