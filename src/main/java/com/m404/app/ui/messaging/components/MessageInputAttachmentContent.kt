/*
 * Lays out one row for a pending image attachment: a 60 dp thumbnail cropped into a rounded
 * square, a caption, and a close button. The thumbnail is decoded from the raw bytes and skipped
 * when the bytes are null or don't decode, while the caption and button always show. Cancelling
 * only invokes the optional callback, so clearing the pending bytes is left to the caller.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

@Composable
fun MessageInputAttachmentContent(
    pendingImageBytes: ByteArray?,
    onCancelAttachment: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With null bytes the row starts with the spacer, leaving a small gap before the caption.
        pendingImageBytes?.let { bytes ->
            // Décodage mis en cache tant que les octets ne changent pas
            val bmp = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            // decodeByteArray returns null for data it can't read as an image, and the thumbnail
            // is then omitted instead of failing.
            bmp?.let {
                // The same string serves as the image's accessibility description here and as the
                // visible caption below.
                val desc = stringResource(R.string.message_input_attached_image)
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = desc,
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Spacer(Modifier.width(Spacing.sm))

        Text(
            text = stringResource(R.string.message_input_attached_image),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )

        IconButton(
            onClick = { onCancelAttachment?.invoke() },
            modifier = Modifier.size(Sizes.touchTargetSmall)
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.cancel),
                modifier = Modifier.size(Sizes.iconSmall)
            )
        }
    }
}
