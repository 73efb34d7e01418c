/*
 * Draws a thread row over a coloured action layer and shifts the row sideways by the current swipe
 * offset. The composable owns four pieces of state: whether a drag is active, the live drag
 * offset, whether the arm haptic has fired, and a return animation. It hands all four to
 * detectSwipeGestures inside the pointer loop, which changes them. When recomposed, it reads them
 * back: the live offset while isSwiping is true, otherwise the animation's value. The sign of that
 * offset picks which side's action is revealed, and swipeActionVisual names the action after the
 * thread's current state.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.m404.app.R
import com.m404.app.data.local.SwipeActionType
import com.m404.app.ui.components.rememberHapticFeedback
import com.m404.app.ui.messaging.components.ThreadListItem
import com.m404.app.ui.theme.Spacing
import com.m404.app.ui.theme.SwipeThresholds
import com.m404.shared.model.ThreadDto
import kotlin.math.roundToInt

/**
 * A thread row that also reacts to horizontal swipes: a right swipe past the threshold runs
 * onRightSwipe, a left one onLeftSwipe; a side whose action is NONE does not move. Taps and long
 * presses go through the same gesture loop, so the row itself is not clickable. previewText, when
 * known, replaces the subtitle.
 */
@Composable
internal fun SwipeableThreadListItem(
    thread: ThreadDto,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onProfileClick: (() -> Unit)?,
    rightSwipeAction: SwipeActionType,
    leftSwipeAction: SwipeActionType,
    onRightSwipe: () -> Unit,
    onLeftSwipe: () -> Unit,
    previewText: String?,
) {
    // Thresholds are defined in dp and converted with the current density. archiveThreshold is the
    // trigger distance and deleteThreshold the maximum travel, for either direction.
    val density = LocalDensity.current
    val swipeThreshold = with(density) { SwipeThresholds.archiveThreshold.toPx() }
    val maxSwipePx = with(density) { SwipeThresholds.deleteThreshold.toPx() }
    val coroutineScope = rememberCoroutineScope()
    val haptic = rememberHapticFeedback()
    // These four states are shared with the gesture loop, which writes them. remember keeps them
    // across recompositions for this row.
    val isSwiping = remember { mutableStateOf(false) }
    val swipeOffset = remember { mutableFloatStateOf(0f) }
    val swipeArmHapticFired = remember { mutableStateOf(false) }
    // Starts at 0f, so the row rests in place until a gesture moves it.
    val swipeReturnAnim = remember { Animatable(0f) }
    // The gesture loop outlives recompositions, so it reads the latest callbacks through these.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    val currentOnRightSwipe by rememberUpdatedState(onRightSwipe)
    val currentOnLeftSwipe by rememberUpdatedState(onLeftSwipe)

    // A drag in progress shows swipeOffset directly. After release the row follows
    // swipeReturnAnim, so any settling or snap-back is drawn from the animation.
    val offset = if (isSwiping.value) swipeOffset.floatValue else swipeReturnAnim.value
    Box(modifier = Modifier.fillMaxWidth()) {
        // A positive offset means the row moved right and uncovers the right action; a negative
        // one the left action. At exactly 0f no action layer is drawn.
        val visual = when {
            offset > 0f -> swipeActionVisual(rightSwipeAction, thread)
            offset < 0f -> swipeActionVisual(leftSwipeAction, thread)
            else -> null
        }
        if (visual != null) {
            // matchParentSize sizes the action layer to the row box without affecting its
            // measurement. The icon and label sit on the side being uncovered: start for right
            // swipes, end for left ones.
            Row(
                modifier = Modifier
                    .matchParentSize()
                    .background(visual.color)
                    .padding(horizontal = Spacing.lg),
                horizontalArrangement = if (offset > 0f) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(visual.icon, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(Spacing.sm))
                Text(visual.label, color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
        }
        // The row's opaque background hides the action layer until the offset moves the row aside.
        // The offset is rounded to whole pixels for IntOffset.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(thread.id, rightSwipeAction, leftSwipeAction) {
                    awaitEachGesture {
                        detectSwipeGestures(
                            coroutineScope = coroutineScope,
                            onClick = { currentOnClick() },
                            swipeEnabled = rightSwipeAction != SwipeActionType.NONE || leftSwipeAction != SwipeActionType.NONE,
                            swipeRightAction = rightSwipeAction,
                            swipeLeftAction = leftSwipeAction,
                            swipeThreshold = swipeThreshold,
                            resistanceFactor = 0.3f,
                            maxSwipePx = maxSwipePx,
                            haptic = haptic,
                            onRightAction = { currentOnRightSwipe() },
                            onLeftAction = { currentOnLeftSwipe() },
                            onLongClick = { currentOnLongClick() },
                            isSwiping = isSwiping,
                            swipeOffset = swipeOffset,
                            swipeArmHapticFired = swipeArmHapticFired,
                            swipeReturnAnim = swipeReturnAnim,
                        )
                    }
                },
        ) {
            // The item gets isClickable = false, so taps and long presses come only from the
            // gesture loop around it. previewText, when non-null, is passed as overrideLabel.
            ThreadListItem(
                thread = thread,
                onClick = onClick,
                onLongClick = onLongClick,
                onAvatarClick = onProfileClick,
                isClickable = false,
                overrideLabel = previewText,
            )
        }
    }
}

/**
 * What a swipe reveals: icon, label and colour of the action, named after what it will do to
 * this thread (e.g. Unarchive for an archived one). NONE reveals nothing.
 */
@Composable
private fun swipeActionVisual(type: SwipeActionType, thread: ThreadDto): SwipeActionVisualData? = when (type) {
    // NONE returns null, which is what keeps the layer hidden for that direction.
    SwipeActionType.NONE -> null
    // Icon and label name the opposite of the thread's current state, matching the toggle that
    // performSwipeAction carries out: an archived thread shows Unarchive.
    SwipeActionType.ARCHIVE -> SwipeActionVisualData(
        if (thread.isArchived) Icons.Default.Unarchive else Icons.Default.Archive,
        stringResource(if (thread.isArchived) R.string.messaging_unarchive else R.string.messaging_archive),
        Color(0xFF3B82F6),
    )
    SwipeActionType.MUTE -> SwipeActionVisualData(
        if (thread.isMuted) Icons.Default.Notifications else Icons.Default.NotificationsOff,
        stringResource(if (thread.isMuted) R.string.messaging_unmute else R.string.messaging_mute),
        Color(0xFF8B5CF6),
    )
    // A pinned thread gets the outlined pin and the unpin label; an unpinned one gets the filled
    // pin and the pin label.
    SwipeActionType.PIN -> SwipeActionVisualData(
        if (thread.isPinned) Icons.Outlined.PushPin else Icons.Filled.PushPin,
        stringResource(if (thread.isPinned) R.string.messaging_unpin else R.string.messaging_pin),
        Color(0xFFF59E0B),
    )
    // Only whether any label is set counts. A thread with any label at all shows the remove text,
    // whatever that label is.
    SwipeActionType.LABEL -> SwipeActionVisualData(
        Icons.AutoMirrored.Filled.Label,
        stringResource(if (thread.label != null) R.string.messaging_remove_label else R.string.messaging_mark_important),
        Color(0xFF06B6D4),
    )
    // Delete looks the same for every thread, since it does not toggle a state.
    SwipeActionType.DELETE -> SwipeActionVisualData(
        Icons.Default.Delete,
        stringResource(R.string.messaging_delete),
        Color(0xFFEF4444),
    )
}
