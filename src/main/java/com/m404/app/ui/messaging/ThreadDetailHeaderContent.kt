/*
 * Builds the top-bar content of a conversation screen: an avatar next to a title line and a single
 * status subtitle. The caller creates the class with the thread, the screen state and display
 * options, then calls invoke from composable code to emit the Row. The subtitle comes from a chain
 * of conditions, and only the first one that holds is shown, so later sources stay hidden while an
 * earlier one applies. The header writes back only one value, showEncryptionSheet, which it sets
 * to true when the encryption subtitle is tapped.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.GroupAvatar
import com.m404.app.ui.components.UserAvatar
import com.m404.app.ui.messaging.components.CompactTypingIndicator
import com.m404.app.ui.messaging.components.EncryptionHeaderSubtitle
import com.m404.app.ui.messaging.components.EncryptionLevel
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto

/**
 * All fields are read-only and are read during invoke; showEncryptionSheet is the only value the
 * header writes, and only to true, so whoever owns it decides when the sheet closes.
 */
internal class ThreadDetailHeaderContent(
    private val isGroup: Boolean,
    private val thread: ThreadDto,
    private val state: ThreadDetailViewModel.UiState,
    private val encryptionLevel: EncryptionLevel?,
    private val customBubbleColor: Color?,
    private val showEncryptionSheet: MutableState<Boolean>,
) {
    /**
     * Reads stringResource and MaterialTheme inside, so it must run in composition and picks up
     * the current strings and theme whenever it recomposes.
     */
    @Composable
    fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar
            if (isGroup) {
                // A null group title reaches the avatar as an empty name, not the conversation
                // fallback string that the title text uses.
                GroupAvatar(groupName = thread.title ?: "", imageUrl = thread.avatarUrl, size = 36.dp)
            } else {
                // A one-to-one thread with no otherParticipant draws no avatar, so the Row starts
                // directly with the title column.
                thread.otherParticipant?.let { user ->
                    UserAvatar(username = user.username, imageUrl = user.profilePicture, size = 36.dp)
                }
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    thread.title ?: stringResource(R.string.messaging_conversation),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Subtitle based on state priority:
                // 1. Typing indicator
                // 2. Online status
                // 3. Last seen
                // 4. Encryption level
                // 5. Member count (for groups)
                val s = state as ThreadDetailViewModel.UiState.Content
                // The cast just above throws if state is anything other than Content, so this
                // header may only be built once content is loaded; any typing user outranks every
                // other subtitle.
                if (s.typingUsers.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dots and the text share one colour: the custom bubble colour when
                        // set, otherwise the theme primary, both at 0.8 alpha.
                        CompactTypingIndicator(
                            color = (customBubbleColor ?: MaterialTheme.colorScheme.primary).copy(alpha = 0.8f),
                        )
                        // One typing user fills the single-user string; two or more are joined
                        // into one argument, so three names become "x, y, z" for the multiple-user
                        // string.
                        val typingText = if (s.typingUsers.size == 1) {
                            stringResource(R.string.thread_typing_single, s.typingUsers[0])
                        } else {
                            stringResource(R.string.thread_typing_multiple, s.typingUsers.joinToString(", "))
                        }
                        Text(
                            typingText,
                            style = MaterialTheme.typography.labelSmall,
                            color = (customBubbleColor ?: MaterialTheme.colorScheme.primary).copy(alpha = 0.8f),
                            fontStyle = FontStyle.Italic,
                        )
                    }
                } else if (s.isOnline && !isGroup) {
                    // Reached only when nobody is typing; groups skip both online and last-seen
                    // and fall through to encryption or member count.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Online indicator
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.tertiary),
                        )
                        Spacer(modifier = Modifier.width(Spacing.xs))
                        Text(
                            stringResource(R.string.messaging_online),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                } else if (s.lastSeenAt != null && !isGroup) {
                    // The !! repeats the null check already made in the branch condition, and the
                    // formatted value fills the last-seen template.
                    Text(
                        stringResource(
                            R.string.thread_last_seen,
                            formatLastSeen(s.lastSeenAt!!),
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                } else if (encryptionLevel != null) {
                    // Encryption indicator; tapping it opens the encryption sheet
                    EncryptionHeaderSubtitle(encryptionLevel) { showEncryptionSheet.value = true }
                } else if (isGroup && thread.memberCount != null) {
                    // Only groups without an encryption level reach this; when no branch matches,
                    // the column shows the title alone with no subtitle.
                    Text(
                        stringResource(R.string.messaging_members_count, thread.memberCount ?: 0),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
            }
        }
    }
}
