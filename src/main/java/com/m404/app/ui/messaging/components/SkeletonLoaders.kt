/*
 * Composable placeholders drawn from shimmer shapes stand in for the thread list, the message list
 * and an empty-state card while their content loads. ThreadListSkeleton repeats
 * ThreadListItemSkeleton. MessageListSkeleton stacks a fixed set of MessageBubbleSkeleton calls.
 * No state is held or shared, so the functions can be called in any order.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.m404.app.ui.components.ShimmerBox
import com.m404.app.ui.components.ShimmerCircle
import com.m404.app.ui.components.shimmerBrush
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Skeleton loader for a single thread list item.
 */
@Composable
fun ThreadListItemSkeleton(modifier: Modifier = Modifier) {
    // fillMaxWidth on the row together with weight(1f) on the middle column lets the column take
    // whatever width is left after the avatar, the spacers and the 40dp trailing box. This keeps
    // the trailing box pinned to the row's end edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar skeleton
        ShimmerCircle(size = Sizes.avatarLarge)

        Spacer(modifier = Modifier.width(Spacing.md))

        // Content skeletons
        Column(modifier = Modifier.weight(1f)) {
            ShimmerBox(width = 120.dp, height = 14.dp)

            Spacer(modifier = Modifier.height(Spacing.sm))

            ShimmerBox(width = 200.dp, height = 12.dp)
        }

        Spacer(modifier = Modifier.width(Spacing.sm))

        // Trailing skeleton
        ShimmerBox(width = 40.dp, height = 10.dp)
    }
}

/**
 * Skeleton loader for a list of thread items.
 *
 * @param count Number of item skeletons to show.
 */
@Composable
fun ThreadListSkeleton(
    modifier: Modifier = Modifier,
    count: Int = 8,
) {
    Column(modifier = modifier) {
        // A count of zero or less makes repeat run no times, leaving an empty column. Each item
        // uses its default modifier, so the caller's modifier affects only the outer column.
        repeat(count) {
            ThreadListItemSkeleton()
        }
    }
}

/**
 * Skeleton loader for a message bubble.
 *
 * @param isFromMe Whether the message is from the current user (affects alignment).
 * @param hasMedia Whether the bubble shows a media placeholder above the text lines.
 */
@Composable
fun MessageBubbleSkeleton(
    modifier: Modifier = Modifier,
    isFromMe: Boolean = false,
    hasMedia: Boolean = false,
) {
    // fillMaxWidth gives the box the full row width, so contentAlignment can push the bubble to
    // the end edge for the user's own messages and to the start edge for others.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Modifier order matters here. clip comes before background so the brush fills only the
        // rounded shape, and padding comes after background so the inset stays inside the tinted
        // bubble. Media bubbles are 200dp wide, plain ones 180dp.
        Column(
            modifier = Modifier
                .width(if (hasMedia) 200.dp else 180.dp)
                .clip(RoundedCornerShape(Sizes.bubbleCornerRadius))
                .background(shimmerBrush())
                .padding(Spacing.sm),
        ) {
            // Media placeholder
            if (hasMedia) {
                // The 120dp media block and its spacer appear only when hasMedia is true, so media
                // bubbles are taller as well as wider.
                ShimmerBox(height = 120.dp, cornerRadius = Sizes.bubbleCornerRadiusSmall)

                Spacer(modifier = Modifier.height(Spacing.sm))
            }

            // Content lines
            ShimmerBox(width = if (hasMedia) 160.dp else 140.dp, height = 14.dp)

            Spacer(modifier = Modifier.height(Spacing.xs))

            // The second line is always 40dp shorter than the first: 160/120dp with media and
            // 140/100dp without. This gives the text a ragged edge.
            ShimmerBox(width = if (hasMedia) 120.dp else 100.dp, height = 14.dp)

            Spacer(modifier = Modifier.height(Spacing.sm))

            // Timestamp
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.End,
            ) {
                // The row is aligned End inside the bubble column, so the timestamp block sits at
                // the bubble's trailing edge on both sides.
                ShimmerBox(width = 32.dp, height = 10.dp)
            }
        }
    }
}

/**
 * Skeleton loader for a chat list (multiple message bubbles).
 */
@Composable
fun MessageListSkeleton(modifier: Modifier = Modifier) {
    // spacedBy(xs) adds gaps between bubbles on top of each bubble's own vertical xxs padding.
    Column(
        modifier = modifier.padding(vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        // The six bubbles alternate sides, starting with the other party's side. The third and
        // sixth bubbles carry media.
        MessageBubbleSkeleton(isFromMe = false)
        MessageBubbleSkeleton(isFromMe = true)
        MessageBubbleSkeleton(isFromMe = false, hasMedia = true)
        MessageBubbleSkeleton(isFromMe = true)
        MessageBubbleSkeleton(isFromMe = false)
        MessageBubbleSkeleton(isFromMe = true, hasMedia = true)
    }
}

/**
 * Skeleton loader for empty state card.
 */
@Composable
fun EmptyStateSkeleton(modifier: Modifier = Modifier) {
    // Arrangement.Center only shows when the caller gives the column more height than its content
    // needs. Horizontal centering lines the circle and bars up on one axis.
    Column(
        modifier = modifier.padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Icon skeleton
        ShimmerCircle(size = 64.dp)

        Spacer(modifier = Modifier.height(Spacing.lg))

        // Title skeleton
        ShimmerBox(width = 160.dp, height = 18.dp)

        Spacer(modifier = Modifier.height(Spacing.sm))

        // Description skeleton
        ShimmerBox(width = 220.dp, height = 14.dp)
    }
}
