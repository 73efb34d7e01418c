package com.m404.app.ui.vendor

/**
 * UpdateCarrierFunction — extracted from VendorOrderDetailScreen.
 *
 * Updates the carrier in the form.
 */
internal class UpdateCarrierFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<String, Unit> {
    /**
     * Called with the full carrier text on each edit.
     */
    override fun invoke(v: String) {
        viewModel.updateCarrier(v)
    }
}
