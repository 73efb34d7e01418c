/*
 * Uploads a profile picture as JPEG and clears the loading flag, then on success clears Coil's
 * caches and refreshes config, otherwise shows the error.
 */
package com.m404.app

import android.widget.Toast

import androidx.compose.runtime.MutableState

import coil.Coil

import com.m404.app.data.api.ProfileApi

internal suspend fun profileCropUpload(bytes: ByteArray, fileName: String, isUploadingPicture: MutableState<Boolean>, activity: MainActivity) {
    // The MIME type is fixed whatever fileName says.
    val result = ProfileApi().uploadProfilePicture(bytes, fileName, "image/jpeg")
    // Cleared before the result is checked, so it resets on both success and failure.
    isUploadingPicture.value = false
    result.onSuccess {
        // Clear Coil's memory and disk caches so the new picture loads immediately.
        val imageLoader = Coil.imageLoader(activity)
        imageLoader.memoryCache?.clear()
        imageLoader.diskCache?.clear()
        // Refresh UI config
        MarketplaceApp.instance.uiConfigManager.fetchConfig()
        Toast.makeText(activity, "Photo mise à jour", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(activity, "Erreur: ${error.message}", Toast.LENGTH_LONG).show()
    }
}
