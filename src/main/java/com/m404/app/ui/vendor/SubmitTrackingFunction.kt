package com.m404.app.ui.vendor

/**
 * SubmitTrackingFunction — extracted from VendorOrderDetailScreen.
 *
 * Submits the tracking form.
 */
internal class SubmitTrackingFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function0<Unit> {
    /**
     * Takes no arguments; the form values already live in the view model.
     */
    override fun invoke() {
        viewModel.submitTracking()
    }
}
