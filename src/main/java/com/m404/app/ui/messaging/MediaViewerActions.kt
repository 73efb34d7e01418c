/*
 * Builds the viewer's top bar action icons, shown in the order save, share, forward. Save and
 * share appear only when the media is an image or video and its bytes are already loaded in
 * memory, and save also needs API 29 or newer. The save and share buttons hand the bytes and MIME
 * type to the gallery and share helpers. Forward only invokes the parent's callback.
 */
package com.m404.app.ui.messaging

import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.messaging.components.saveImageToGallery
import com.m404.app.ui.messaging.components.saveVideoToGallery
import com.m404.app.ui.messaging.components.shareMedia

/** Action-слот TopAppBar — save / share / forward иконки. Save — только на API 29+. */
@Composable
internal fun MediaViewerActions(
    isImage: Boolean,
    isVideo: Boolean,
    mediaBytes: ByteArray?,
    context: android.content.Context,
    mimeType: String,
    onForward: (() -> Unit)?,
) {
    // Save — только для image и video с загруженными bytes на API 29+.
    if ((isImage || isVideo) && mediaBytes != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        // The save helper is called directly inside the click handler and returns a Boolean, which
        // picks the toast text.
        IconButton(onClick = {
            val success = if (isImage) {
                // When both isImage and isVideo are true, isImage wins, so the bytes go through
                // the image save path.
                saveImageToGallery(context, mediaBytes, mimeType)
            } else {
                saveVideoToGallery(context, mediaBytes, mimeType)
            }
            Toast.makeText(
                context,
                if (success) {
                    // Success messages differ for images and videos, while both kinds share one
                    // failure message.
                    if (isImage) context.getString(R.string.media_saved)
                    else context.getString(R.string.media_video_saved)
                } else {
                    context.getString(R.string.media_save_error)
                },
                Toast.LENGTH_SHORT,
            ).show()
        }) {
            Icon(Icons.Default.Download, contentDescription = stringResource(R.string.media_save_action))
        }
    }

    // Share — для image и video с загруженными bytes.
    if ((isImage || isVideo) && mediaBytes != null) {
        // Unlike save, share has no API level check, so it also shows on devices below API 29.
        IconButton(onClick = { shareMedia(context, mediaBytes, mimeType) }) {
            Icon(Icons.Default.Share, contentDescription = stringResource(R.string.media_share))
        }
    }

    // Forward visible только если parent передал callback.
    if (onForward != null) {
        // The callback is passed through unchanged, and the viewer does nothing else when forward
        // is tapped.
        IconButton(onClick = onForward) {
            Icon(Icons.Default.Forward, contentDescription = stringResource(R.string.chat_forward))
        }
    }
}
