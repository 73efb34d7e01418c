/*
 * Renders the strip above the input that shows which message a reply targets: a reply icon, an
 * accent bar, the quoted author, one line of content and a close button. sendColor gives the icon,
 * bar and author name one shared accent colour, while a translucent surface sets the strip apart.
 * All data comes in as parameters. The composable holds no state, and cancelling only calls back
 * to the caller.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Compact preview row showing the message being replied to.
 *
 * Displays the username and preview text of the replied message,
 * with a cancel button to dismiss the reply context.
 */
@Composable
internal fun ReplyPreviewContent(
    replyToUsername: String?,
    replyToContent: String?,
    sendColor: Color,
    onCancelReply: (() -> Unit)?,
) {
    // fillMaxWidth stretches the strip across its parent; surfaceVariant at 0.7 alpha lets
    // whatever lies behind show through slightly.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon is decorative: a null contentDescription keeps it out of accessibility
            // services.
            Icon(
                Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                modifier = Modifier.size(Sizes.iconSmall),
                tint = sendColor,
            )
            Spacer(modifier = Modifier.width(Spacing.sm))
            // The bar has no content, so its 3 by 28 dp size comes only from the modifier. It is
            // filled with sendColor and rounded at 2 dp to act as the quote marker.
            Box(
                modifier =
                    Modifier
                        .width(3.dp)
                        .height(28.dp)
                        .background(sendColor, RoundedCornerShape(2.dp)),
            )
            Spacer(modifier = Modifier.width(Spacing.sm))
            // weight(1f) gives both text lines the width left by the icon, bar, spacers and close
            // button. Long text is therefore cut here instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // orEmpty turns a null username into an empty string, so a missing author shows as
                // a blank line. Only maxLines is set, so an overlong name is clipped without an
                // ellipsis.
                Text(
                    replyToUsername.orEmpty(),
                    color = sendColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
                // The content is dimmed to 60% onSurface and cut to one line ending in an
                // ellipsis; a multi-paragraph message shows only the start of its first line.
                Text(
                    text = replyToContent.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Unlike the edit banner, cancelling here touches no input text. With a null
            // onCancelReply the button still shows and can be tapped, but does nothing.
            IconButton(
                onClick = { onCancelReply?.invoke() },
                modifier = Modifier.size(Sizes.touchTargetSmall),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Cancel reply",
                    modifier = Modifier.size(Sizes.iconSmall),
                )
            }
        }
    }
}
