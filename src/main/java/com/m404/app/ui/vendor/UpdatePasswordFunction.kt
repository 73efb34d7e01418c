package com.m404.app.ui.vendor

/**
 * UpdatePasswordFunction — extracted from VendorOrderDetailScreen.
 *
 * Updates the password.
 */
internal class UpdatePasswordFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<String, Unit> {
    /**
     * Called with the full password text on each edit.
     */
    override fun invoke(v: String) {
        viewModel.updatePassword(v)
    }
}
