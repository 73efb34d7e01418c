/*
 * Shows the label row of the send-photo button: a small white spinner and spacer while a photo
 * upload is running, then the white send-photo text. Content must be called inside a RowScope.
 */
package com.m404.app.ui.livreur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

data class ButtonLabelContent(val state: LivreurDeliveryDetailViewModel.UiState)
{
    @Composable
    fun RowScope.Content()
    {
        // The cast assumes the state is Content. Any other UiState subtype throws
        // ClassCastException, so build this only for Content states.
        val isUploading = (state as LivreurDeliveryDetailViewModel.UiState.Content).isUploadingPhoto
        if (isUploading)
        {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(stringResource(R.string.livreur_send_photo), color = Color.White, fontSize = 13.sp)
    }
}
