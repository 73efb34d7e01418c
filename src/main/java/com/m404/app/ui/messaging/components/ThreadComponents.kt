/*
 * Builds the conversation-list pieces: one row per thread with avatar, title, status icons, time,
 * subtitle and unread marker, plus avatar and badge helpers, a filter chip with a count, a search
 * field and a staggered entrance wrapper. ThreadListItem reads display preferences from a
 * composition local and derives padding, avatar size, text style, subtitle and badge style from
 * them. ThreadAvatar reads the same preferences to decide on the online dot. formatRelativeTime
 * turns the thread's timestamp string into the short label at the row's end.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.ui.components.GroupAvatar
import com.m404.app.ui.components.UserAvatar
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Leading icon for ThreadSearchBar; it is decorative, so it has no description.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(Sizes.iconMedium),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
fun ThreadListItem(
    thread: ThreadDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: () -> Unit = {},
    /** Invoked when the avatar is tapped, if the avatar tap action opens the profile. */
    onAvatarClick: (() -> Unit)? = null,
    /** Optional extra composable shown at the trailing end. */
    extraContent: (@Composable () -> Unit)? = null,
    /** When false, the item is rendered but not interactive. */
    isClickable: Boolean = true,
    /** Optional override for the subtitle text. */
    overrideLabel: String? = null,
) {
    // Preferences come from a composition local, so every row shares the settings provided above
    // it.
    val prefs = com.m404.app.data.local.LocalMessagingDisplayPrefs.current
    // The title falls back to the other participant's username, then to the fixed word
    // "Conversation"; the same string names the avatar.
    val title = thread.title ?: thread.otherParticipant?.username ?: "Conversation"
    val level = EncryptionLevel.from(thread)
    // Type is matched as plain strings, and anything other than "group" or "channel" takes the
    // one-to-one path.
    val isGroup = thread.type == "group"
    val isChannel = thread.type == "channel"
    val unread = thread.unreadCount > 0
    // Null when there is no last message; a timestamp that cannot be read yields an empty string,
    // which still renders an empty Text.
    val timestamp = thread.lastMessageAt?.let { formatRelativeTime(it) }
    val primary = MaterialTheme.colorScheme.primary
    val unreadTint = primary.copy(alpha = 0.05f)

    // COMPACT uses small padding, the medium avatar and bodyMedium text. NORMAL and COMFORTABLE
    // share the extra-large avatar and bodyLarge text and differ only in padding.
    val verticalPad = when (prefs.listDensity) {
        com.m404.app.data.local.ListDensity.COMPACT -> Spacing.sm
        com.m404.app.data.local.ListDensity.NORMAL -> Spacing.md
        com.m404.app.data.local.ListDensity.COMFORTABLE -> Spacing.lg
    }
    val avatarSize = when (prefs.listDensity) {
        com.m404.app.data.local.ListDensity.COMPACT -> Sizes.avatarMedium
        com.m404.app.data.local.ListDensity.NORMAL -> Sizes.avatarXLarge
        com.m404.app.data.local.ListDensity.COMFORTABLE -> Sizes.avatarXLarge
    }
    val textStyle = when (prefs.listDensity) {
        com.m404.app.data.local.ListDensity.COMPACT -> MaterialTheme.typography.bodyMedium
        else -> MaterialTheme.typography.bodyLarge
    }

    // The unread decoration comes before clickable and padding, so the tint and bar cover the
    // whole row; unread rows add 4dp of start padding next to the bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (unread) Modifier
                    .drawBehind {
                        // The unread marker is a 3dp bar at the left edge, inset 4dp top and
                        // bottom, so a 72dp row gets a bar from y=4dp to y=68dp.
                        drawRoundRect(
                            color = primary.copy(alpha = 0.8f),
                            topLeft = Offset(0f, 4.dp.toPx()),
                            size = androidx.compose.ui.geometry.Size(3.dp.toPx(), size.height - 8.dp.toPx()),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                        )
                    }
                    .background(unreadTint)
                else Modifier,
            )
            .then(if (isClickable) Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick) else Modifier)
            .padding(start = if (unread) Spacing.lg + 4.dp else Spacing.lg, top = verticalPad, end = Spacing.lg, bottom = verticalPad),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar handles taps itself only when a handler is given and the tap preference is
        // OPEN_PROFILE; otherwise a tap on it reaches the row's click.
        ThreadAvatar(
            thread, title, isGroup, isChannel, avatarSize,
            modifier = if (onAvatarClick != null && prefs.avatarTapAction == com.m404.app.data.local.AvatarTapAction.OPEN_PROFILE) {
                Modifier.clickable { onAvatarClick() }
            } else Modifier,
        )
        Spacer(Modifier.size(Spacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = if (unread) MaterialTheme.colorScheme.onSurface
                               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = textStyle,
                    )
                    // The status icons follow the title in this order: pin, encryption level,
                    // mute.
                    if (thread.isPinned) {
                        Icon(
                            Icons.Filled.PushPin, contentDescription = null,
                            modifier = Modifier.size(Sizes.statusIcon),
                            tint = primary.copy(alpha = 0.7f),
                        )
                    }
                    EncryptionListIcon(level)
                    if (thread.isMuted) {
                        Icon(
                            Icons.Filled.NotificationsOff, contentDescription = null,
                            modifier = Modifier.size(Sizes.statusIcon),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                }
                // Unread rows show the time in primary with medium weight; read rows use dimmed
                // onSurface.
                if (timestamp != null) {
                    Text(
                        text = timestamp,
                        color = if (unread) primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontWeight = if (unread) FontWeight.Medium else FontWeight.Normal,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (prefs.showSubtitle) {
            Spacer(Modifier.height(2.dp))
            // Precedence is overrideLabel, then thread.label, then "N membres" for a group or
            // channel with a known count, then "En ligne" for an online other participant when the
            // indicator is on, else null. A group with memberCount 12 and no label shows "12
            // membres".
            val subtitleText = overrideLabel ?: when {
                thread.label != null -> thread.label
                (isGroup || isChannel) && thread.memberCount != null -> "${thread.memberCount} membres"
                else -> if (prefs.showOnlineIndicator) thread.otherParticipant?.let { if (it.isOnline) "En ligne" else null } else null
            }
            // An override uses the variant colour and a label uses primary. Otherwise the text is
            // green when the indicator is on and the other participant is online, and the variant
            // colour in every other case.
            val subtitleColor = if (overrideLabel != null) MaterialTheme.colorScheme.onSurfaceVariant
                else when {
                    thread.label != null -> MaterialTheme.colorScheme.primary
                    else -> {
                        val other = thread.otherParticipant
                        if (prefs.showOnlineIndicator && other != null && other.isOnline) Color(0xFF22C55E)
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    }
                }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (subtitleText != null) {
                    if (overrideLabel != null) {
                        Text(text = subtitleText, color = subtitleColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = prefs.subtitleLineCount, style = MaterialTheme.typography.bodySmall)
                    } else when {
                        // A label gets a 6dp primary dot in front of it and smaller 11sp text.
                        thread.label != null -> Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(6.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
                            Text(text = subtitleText, color = subtitleColor, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = prefs.subtitleLineCount, style = MaterialTheme.typography.labelSmall)
                        }
                        else -> Text(text = subtitleText, color = subtitleColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = prefs.subtitleLineCount, style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    // With no subtitle, a Spacing.lg spacer keeps the line's height so the badge
                    // keeps its place.
                    Spacer(Modifier.height(Spacing.lg))
                }
                if (unread) {
                    // HIDDEN draws nothing even for an unread thread; the left bar and tint still
                    // mark it.
                    when (prefs.unreadBadgeStyle) {
                        com.m404.app.data.local.UnreadBadgeStyle.NUMERIC -> UnreadBadge(thread.unreadCount)
                        com.m404.app.data.local.UnreadBadgeStyle.DOT -> UnreadDot()
                        com.m404.app.data.local.UnreadBadgeStyle.HIDDEN -> {}
                    }
                }
            }
            } else {
                // Subtitle hidden — show unread badge if needed
                if (unread) {
                    // With the subtitle off, the badge gets its own right-aligned row, added only
                    // when the thread is unread.
                    Spacer(Modifier.height(2.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        when (prefs.unreadBadgeStyle) {
                            com.m404.app.data.local.UnreadBadgeStyle.NUMERIC -> UnreadBadge(thread.unreadCount)
                            com.m404.app.data.local.UnreadBadgeStyle.DOT -> UnreadDot()
                            com.m404.app.data.local.UnreadBadgeStyle.HIDDEN -> {}
                        }
                    }
                }
            }
        }
        // Extra content sits at the trailing end, outside the weighted column, after a small
        // spacer.
        if (extraContent != null) {
            Spacer(Modifier.size(Spacing.sm))
            extraContent()
        }
    }
}

@Composable
fun ThreadAvatar(
    thread: ThreadDto, title: String, isGroup: Boolean, isChannel: Boolean, size: androidx.compose.ui.unit.Dp,
    modifier: Modifier = Modifier,
) {
    val prefs = com.m404.app.data.local.LocalMessagingDisplayPrefs.current

    Box(modifier = modifier.size(size), contentAlignment = androidx.compose.ui.Alignment.Center) {
        // Group is checked before channel. The user avatar takes the other participant's picture,
        // with the thread title as its name.
        when {
            isGroup -> GroupAvatar(groupName = title, imageUrl = thread.avatarUrl, size = size)
            isChannel -> ChannelAvatar(title = title, size = size)
            else -> UserAvatar(
                username = title, imageUrl = thread.otherParticipant?.profilePicture,
                size = size,
            )
        }

        // The dot is a 14dp circle in the background colour with 2dp padding, which leaves a 10dp
        // green dot inside a ring. Groups and channels never get it.
        if (prefs.showOnlineIndicator && !isGroup && !isChannel) {
            val other = thread.otherParticipant
            if (other != null && other.isOnline) {
                Box(
                    modifier = Modifier
                        .align(androidx.compose.ui.Alignment.BottomEnd)
                        .size(14.dp)
                        .background(MaterialTheme.colorScheme.background, CircleShape)
                        .padding(2.dp)
                        .background(Color(0xFF22C55E), CircleShape),
                )
            }
        }

        // Same 14dp ring geometry as the online dot, filled with primary and carrying an 8dp group
        // icon; it can never appear together with the online dot.
        if (isGroup) {
            Box(
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.BottomEnd)
                    .size(14.dp)
                    .background(MaterialTheme.colorScheme.background, CircleShape)
                    .padding(2.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                Icon(Icons.Default.Group, contentDescription = null, modifier = Modifier.size(8.dp), tint = Color.White)
            }
        }
    }
}

@Composable
fun ChannelAvatar(title: String, size: androidx.compose.ui.unit.Dp) {
    // The channel avatar is a circle of the tertiary colour at 15% alpha.
    Box(
        modifier = Modifier
            .size(size)
            .background(
                MaterialTheme.colorScheme.tertiary.copy(alpha = 0.15f),
                CircleShape,
            ),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // The icon is 45% of the avatar size, for example 21.6dp inside a 48dp avatar.
        Icon(
            Icons.Default.Tag,
            contentDescription = null,
            modifier = Modifier.size(size * 0.45f),
            tint = MaterialTheme.colorScheme.tertiary,
        )
    }
}

@Composable
fun UnreadBadge(count: Int) {
    // The pulse runs between 1.0 and 1.08, 800ms each way and reversing, for as long as the badge
    // stays in composition.
    val transition = rememberInfiniteTransition(label = "unreadPulse")
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "unreadScale",
    )
    // The badge colours are fixed values, not taken from the theme.
    Badge(
        modifier = Modifier.scale(pulseScale),
        containerColor = Color(0xFFFF6B6B),
        contentColor = Color.White,
    ) {
        // Counts above 99 collapse to "99+".
        Text(
            text = if (count > 99) "99+" else count.toString(),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun UnreadDot() {
    // An 8dp dot in the same fixed red as the numeric badge.
    Box(
        modifier = Modifier
            .size(8.dp)
            .background(Color(0xFFFF6B6B), CircleShape),
    )
}

@Composable
fun CountFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    count: Int = 0,
    /** When true, the count badge uses the accent colour while the chip is not selected. */
    accentCount: Boolean = false,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Text(text = label, fontSize = 12.sp)
                // A count of zero or less hides the badge.
                if (count > 0) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .background(
                                when {
                                    // Selection wins over accentCount: a selected chip always uses
                                    // the on-primary tint.
                                    selected -> MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.25f)
                                    accentCount -> Color(0xFFFF6B6B)
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
                                },
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 18dp circle holds at most two digits: above 99 it shows only "+", so
                        // 100 shows "+" and 42 shows "42".
                        Text(
                            text = if (count > 99) "+" else count.toString(),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = when {
                                selected -> MaterialTheme.colorScheme.onPrimary
                                accentCount -> Color.White
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                }
            }
        },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        ),
    )
}

/**
 * Relative date string for the conversation list: the time (HH:mm) for today, "Hier" for yesterday,
 * the short French weekday within the last week, otherwise "dd/MM".
 */
fun formatRelativeTime(isoTimestamp: String): String {
    // Any exception from parsing or slicing makes the function return an empty string.
    return try {
        // The part before "T" is the date; without a "T", the return inside let exits the whole
        // function with an empty string.
        val date = isoTimestamp.split("T").let {
            if (it.size < 2) return ""
            it[0]
        }
        // Takes the first five characters after "T", so "14:05:33Z" gives "14:05"; any zone suffix
        // is dropped.
        val time = isoTimestamp.split("T")[1].take(5)
        // Today and yesterday are the device's local dates in ISO form, compared as strings with
        // the timestamp's date part and with no time-zone conversion.
        val today = java.time.LocalDate.now().toString()
        val yesterday = java.time.LocalDate.now().minusDays(1).toString()
        when {
            date == today -> time
            date == yesterday -> "Hier"
            else -> {
                val d = java.time.LocalDate.parse(date)
                val daysAgo = java.time.temporal.ChronoUnit.DAYS.between(d, java.time.LocalDate.now())
                // A daysAgo count below 7 gives the short French weekday name, and a future date,
                // whose count is negative, also lands here. Older dates slice characters 8 onward
                // and 5 to 6 of a yyyy-MM-dd date into dd/MM.
                if (daysAgo < 7) {
                    d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.FRENCH)
                } else {
                    "${date.substring(8)}/${date.substring(5, 7)}"
                }
            }
        }
    } catch (_: Exception) { "" }
}

// ── Search bar ──

@Composable
fun ThreadSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String = "Rechercher une conversation…",
) {
    // Transparent indicators remove the underline, and the container and text use the same colours
    // whether or not the field has focus.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        placeholder = { Text(text = placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingIcon = lambda1,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

// ── Staggered enter animation ──

/**
 * Wraps [content] with a staggered entrance animation (fade + slide-up).
 * Each item animates with a delay proportional to its [index].
 */
@Composable
fun StaggeredAnimationBox(
    key: String,
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The box starts fully transparent and 20 pixels low; translationY is in pixels, not dp.
    val alpha = remember { Animatable(0f) }
    val offset = remember { Animatable(20f) }

    LaunchedEffect(key) {
        // The delay grows 30ms per index and caps at 300ms, so index 4 waits 120ms and index 10 or
        // later waits 300ms.
        delay((index * 30L).coerceAtMost(300L))
        // Both animations run in parallel in the effect's scope, 200ms each, so they finish
        // together; they are cancelled if key changes or the box leaves composition.
        launch { alpha.animateTo(1f, animationSpec = tween(200, easing = FastOutSlowInEasing)) }
        launch { offset.animateTo(0f, animationSpec = tween(200, easing = FastOutSlowInEasing)) }
    }

    Box(
        modifier = modifier.graphicsLayer {
            this.alpha = alpha.value
            translationY = offset.value
        },
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        content()
    }
}
