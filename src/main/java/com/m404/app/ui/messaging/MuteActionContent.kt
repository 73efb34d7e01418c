/*
 * Fills a row with the mute toggle's content: an icon, a Spacing.sm gap and a text label, both
 * selected from thread.isMuted.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

@Composable
internal fun RowScope.MuteActionContent(thread: ThreadDto) {
    // A muted thread shows the plain notifications icon and an unmuted one the notifications-off
    // icon, so the icon depicts the state the action would switch to rather than the current one.
    Icon(
        imageVector = if (thread.isMuted) Icons.Default.Notifications else Icons.Default.NotificationsOff,
        contentDescription = null
    )
    Spacer(Modifier.width(Spacing.sm))
    // The text uses the same flag, giving unmute for muted threads and mute for all others.
    val text = if (thread.isMuted) {
        stringResource(R.string.messaging_unmute_notifications)
    } else {
        stringResource(R.string.messaging_mute_notifications)
    }
    Text(text)
}
