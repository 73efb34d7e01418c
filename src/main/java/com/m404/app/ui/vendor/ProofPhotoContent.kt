/*
 * Builds the callbacks for the vendor order detail content and turns the chosen proof photo into
 * bytes for upload. Each simple action wraps one view model call in a small function object,
 * remembered per viewModel so recomposition keeps the same instances. The upload callback reads
 * state.proofPhotoUri through the ContentResolver and hands orderId, item index, bytes and MIME
 * type to viewModel.uploadProofPhoto.
 */
package com.m404.app.ui.vendor

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.IOException

/**
 * ProofPhotoContent — extracted from VendorOrderDetailScreen.
 *
 * Renders the order detail content and uploads the proof photo,
 * read through the ContentResolver.
 */
internal class ProofPhotoContent(
    private val state: VendorOrderDetailViewModel.UiState,
    private val viewModel: VendorOrderDetailViewModel,
    private val context: Context,
    private val orderId: String,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Smart cast that throws ClassCastException unless state is Content; UiStateContent
        // creates this class only in its Content branch.
        state as VendorOrderDetailViewModel.UiState.Content
        val markItemProcessing = remember(viewModel) { MarkItemProcessingFunction(viewModel) }
        val showTrackingForm = remember(viewModel) { ShowTrackingFormFunction(viewModel) }
        val hideTrackingForm = remember(viewModel) { HideTrackingFormFunction(viewModel) }
        val updateTracking = remember(viewModel) { UpdateTrackingNumberFunction(viewModel) }
        val updateCarrier = remember(viewModel) { UpdateCarrierFunction(viewModel) }
        val updatePassword = remember(viewModel) { UpdatePasswordFunction(viewModel) }
        val submitTracking = remember(viewModel) { SubmitTrackingFunction(viewModel) }
        val setProofPhoto = remember(viewModel) { SetProofPhotoUriFunction(viewModel) }
        // Keyed on state as well, so the lambda reads the current proofPhotoUri rather than the
        // one captured when it was first built.
        val uploadPhoto = remember(state, context, viewModel, orderId) {
            { idx: Int ->
                val uri = state.proofPhotoUri
                // The upload does nothing, with no error shown, when no URI is set, the stream
                // cannot be opened, or reading fails.
                if (uri != null) {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    if (inputStream != null) {
                        val bytes = try {
                            // use closes the stream even when readBytes throws.
                            inputStream.use { it.readBytes() }
                        } catch (e: IOException) {
                            null
                        }
                        if (bytes != null) {
                            // An unknown content type falls back to image/jpeg.
                            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                            viewModel.uploadProofPhoto(orderId, idx, bytes, mimeType)
                        }
                    }
                }
            }
        }
        VendorOrderDetailContent(
            state = state,
            onMarkItemProcessing = markItemProcessing,
            onShowTrackingForm = showTrackingForm,
            onHideTrackingForm = hideTrackingForm,
            onUpdateTrackingNumber = updateTracking,
            onUpdateCarrier = updateCarrier,
            onUpdatePassword = updatePassword,
            onSubmitTracking = submitTracking,
            onSetProofPhotoUri = setProofPhoto,
            onUploadProofPhoto = uploadPhoto,
        )
    }
}
