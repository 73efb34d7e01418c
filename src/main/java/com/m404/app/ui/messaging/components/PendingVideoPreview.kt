/*
 * Draws the preview strip for a pending video attachment: a translucent full-width surface holding
 * a row with an optional thumbnail, a text column and a close button. The thumbnail is decoded
 * from raw bytes once per array and overlaid with a play badge. The duration is read as whole
 * seconds and shown as minutes:seconds. Tapping the close button invokes the optional cancel
 * callback, and nothing happens when that callback is null. Callers must hold an
 * AnimatedVisibilityScope receiver to call this.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/** Pending video attachment: thumbnail with play overlay, label, optional m:ss duration and a cancel button. */
@Composable
internal fun AnimatedVisibilityScope.PendingVideoPreview(
    pendingVideoThumbnailBytes: ByteArray?,
    onCancelAttachment: (() -> Unit)?,
    pendingVideoDuration: Int?
) {
    val backgroundColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = backgroundColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no thumbnail bytes the whole 60dp box is skipped, so the text column starts at
            // the row's left edge after the spacer.
            if (pendingVideoThumbnailBytes != null) {
                // The remember key is the array itself, and ByteArray equality is by reference, so
                // decoding reruns whenever a new array instance arrives, even one with the same
                // contents.
                val thumbnailBitmap = remember(pendingVideoThumbnailBytes) {
                    // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which
                    // the check below handles.
                    BitmapFactory.decodeByteArray(pendingVideoThumbnailBytes, 0, pendingVideoThumbnailBytes.size)
                }
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // If decoding failed, no image is drawn, but the play badge still appears over
                    // an empty clipped box.
                    if (thumbnailBitmap != null) {
                        // The image is drawn before the icon so that the play badge, as a later
                        // child of the Box, renders on top of it.
                        Image(
                            bitmap = thumbnailBitmap.asImageBitmap(),
                            contentDescription = stringResource(R.string.media_picker_video),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // A 14dp corner radius on a 28dp square makes the badge background a circle.
                    // The background comes before the padding in the chain, so the circle spans
                    // the full 28dp while the glyph shrinks to 20dp inside it.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .align(Alignment.Center)
                            .background(
                                Color.Black.copy(alpha = 0.5f),
                                RoundedCornerShape(14.dp)
                            )
                            .padding(4.dp),
                        tint = Color.White
                    )
                }
            }
            // This spacer is drawn whether or not a thumbnail exists.
            Spacer(Modifier.width(Spacing.sm))
            // Weight 1f lets the column take all leftover width, which pushes the close button to
            // the far end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.media_picker_video),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall
                )
                if (pendingVideoDuration != null) {
                    // Integer division and remainder split the seconds, for example 125 gives 2
                    // minutes and 5 seconds.
                    val durationMin = pendingVideoDuration / 60
                    val durationSec = pendingVideoDuration % 60
                    // The %02d pattern pads the seconds to two digits, so 125 becomes "2:05" and
                    // 59 becomes "0:59".
                    Text(
                        text = String.format("%d:%02d", durationMin, durationSec),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The button is sized from Sizes.touchTargetSmall rather than the default IconButton
            // size, and its click checks for a null callback before invoking it.
            IconButton(
                onClick = {
                    if (onCancelAttachment != null) {
                        onCancelAttachment.invoke()
                    }
                },
                modifier = Modifier.size(Sizes.touchTargetSmall),
                content = {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            )
        }
    }
}
