package com.m404.app.ui.vendor

import android.net.Uri

/**
 * SetProofPhotoUriFunction — extracted from VendorOrderDetailScreen.
 *
 * Sets the proof photo URI.
 */
internal class SetProofPhotoUriFunction(
    private val viewModel: VendorOrderDetailViewModel,
) : Function1<Uri?, Unit> {
    /**
     * Accepts null, so a selected proof photo can also be cleared.
     */
    override fun invoke(uri: Uri?) {
        viewModel.setProofPhotoUri(uri)
    }
}
