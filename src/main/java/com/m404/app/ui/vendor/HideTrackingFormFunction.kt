package com.m404.app.ui.vendor

/**
 * HideTrackingFormFunction — extracted from VendorOrderDetailScreen.
 *
 * Hides the tracking form.
 */
internal class HideTrackingFormFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function0<Unit> {
    /**
     * Takes no index; it closes whichever tracking form is open.
     */
    override fun invoke() {
        viewModel.hideTrackingForm()
    }
}
