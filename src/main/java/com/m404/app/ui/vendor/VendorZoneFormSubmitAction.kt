package com.m404.app.ui.vendor

import com.m404.app.ui.vendor.VendorZoneFormViewModel.UiState

// Sends the form to the express or the standard shipping endpoint depending on its type.
private class VendorZoneFormSubmitAction(
    private val current: UiState.Form,
    private val model: VendorZoneFormViewModel,
) {
    /**
     * Exactly one endpoint is called per submission, and isExpress alone decides which.
     */
    suspend operator fun invoke() {
        if (current.isExpress) {
            model.submitExpress(current)
        } else {
            model.submitShipping(current)
        }
    }
}
