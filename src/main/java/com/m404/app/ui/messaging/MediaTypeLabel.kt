/*
 * Maps the raw media type string to a localized title for the media viewer's top bar.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * Заголовок top bar — тип media.
 */
@Composable
internal fun MediaTypeLabel(mediaType: String) {
    // Matching is exact and case-sensitive, so any other value, including an empty or capitalized
    // type, falls back to the generic thread media label.
    Text(
        when (mediaType) {
            "video" -> stringResource(R.string.gallery_type_video)
            "image" -> stringResource(R.string.gallery_type_image)
            "audio" -> stringResource(R.string.gallery_type_audio)
            else -> stringResource(R.string.thread_media)
        },
    )
}
