/*
 * Builds the profile card body as a centered column with a 96dp avatar, the username in a semibold
 * headline, and one status line under it. The status text is picked from three string resources,
 * and only the online case is drawn in green.
 */
package com.m404.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.ui.messaging.formatLastSeen
import com.m404.app.R
import com.m404.app.ui.components.UserAvatar

/** Card body of the user profile screen: avatar, name and online status. */
@Composable
internal fun ColumnScope.UserProfileCardContent(
    username: String,
    profilePicture: String?,
    isOnline: Boolean,
    lastSeenAt: String?,
) {
    // The 24dp padding is applied after fillMaxWidth, so the content is inset from the card's full
    // width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UserAvatar(username, imageUrl = profilePicture, size = 96.dp)
        Spacer(Modifier.height(16.dp))
        Text(username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Online takes precedence, so a user who is online with a stored lastSeenAt still reads as
        // online. formatLastSeen runs only when the user is offline and lastSeenAt is non-null,
        // and a null value falls through to the plain offline text.
        val statusText: String = when {
            isOnline -> stringResource(R.string.user_profile_online)
            lastSeenAt != null -> stringResource(R.string.user_profile_last_seen, formatLastSeen(lastSeenAt))
            else -> stringResource(R.string.user_profile_offline)
        }
        // Both offline variants share the theme's onSurfaceVariant color.
        Text(
            statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isOnline) Color(0xFF22C55E) else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
