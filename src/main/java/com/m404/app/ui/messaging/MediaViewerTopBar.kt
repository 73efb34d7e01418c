/*
 * Assembles the viewer's top app bar from the type label, the close button and the action icons.
 * It forwards its parameters unchanged to each of them. The dismiss state affects only the bar's
 * background colour.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.components.ViewerDismissState

/**
 * Top bar с title по типу media, кнопкой close и actions.
 * Фон — чёрный с alpha из dismissState.
 */
@Composable
internal fun MediaViewerTopBar(
    dismissState: ViewerDismissState,
    isImage: Boolean,
    isVideo: Boolean,
    mediaBytes: ByteArray?,
    context: android.content.Context,
    mimeType: String,
    mediaType: String,
    onForward: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // For example, a backgroundAlpha of 0.5 gives half-transparent black behind the bar. The title
    // text stays opaque white regardless of that alpha, so it remains readable against any level
    // of the background.
    TopAppBar(
        title = { MediaTypeLabel(mediaType) },
        navigationIcon = { MediaViewerCloseButton(onClose = onClose) },
        actions = {
            MediaViewerActions(
                isImage = isImage,
                isVideo = isVideo,
                mediaBytes = mediaBytes,
                context = context,
                mimeType = mimeType,
                onForward = onForward,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
            titleContentColor = Color.White,
        ),
    )
}
