/*
 * Fills a row with the pin toggle's content: an icon, a Spacing.sm gap and text, both chosen from
 * thread.isPinned.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

@Composable
internal fun RowScope.PinActionContent(thread: ThreadDto) {
    // Unlike the mute row, this icon shows the current state: a filled pin when pinned, an
    // outlined pin when not.
    Icon(
        imageVector = if (thread.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
        contentDescription = null
    )
    Spacer(Modifier.width(Spacing.sm))
    // Pinned threads get the unpin text, all others the pin text.
    val text = if (thread.isPinned) {
        stringResource(R.string.messaging_unpin)
    } else {
        stringResource(R.string.messaging_pin)
    }
    Text(text)
}
