/*
 * Builds loading placeholders that copy the layout of cards, stat rows, detail pages and charts
 * out of ShimmerBox and ShimmerCircle blocks with fixed sizes. SkeletonListScreen combines the
 * others: an optional top bar, SkeletonStatCards, a header strip, then cardCount SkeletonCard
 * rows. Each skeleton applies the caller's modifier before its own fillMaxWidth, clip and padding,
 * so any padding the caller passes sits outside the rounded clip.
 */
package com.m404.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.m404.app.ui.theme.Spacing

@Composable
fun SkeletonCard(
    modifier: Modifier = Modifier,
    showAvatar: Boolean = false,
    showAction: Boolean = true,
) {
    // Clip comes before padding, so the rounded corners bound the whole card, including its 12dp
    // inset.
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        // SpaceBetween spreads whichever children are present. When showAvatar and showAction are
        // both false, the 140dp title block is the only child and sits at the start.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            if (showAvatar) ShimmerCircle(size = 32.dp)
            ShimmerBox(width = 140.dp, height = 14.dp)
            if (showAction) ShimmerBox(width = 60.dp, height = 14.dp, cornerRadius = 4.dp)
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            ShimmerBox(width = 100.dp, height = 12.dp)
            ShimmerBox(width = 70.dp, height = 12.dp)
        }
        Spacer(Modifier.height(Spacing.xs))
        ShimmerBox(width = 80.dp, height = 10.dp)
    }
}

@Composable
fun SkeletonStatCards(
    modifier: Modifier = Modifier,
    count: Int = 4,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every cell has weight 1f, so the row width minus the 8dp gaps is split evenly. With the
        // default count of 4 there are three gaps, 24dp in all. A count of zero or less draws no
        // cells.
        repeat(count) {
            Column(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                ShimmerBox(height = 20.dp, cornerRadius = 4.dp)
                Spacer(Modifier.height(4.dp))
                ShimmerBox(height = 10.dp, cornerRadius = 4.dp)
            }
        }
    }
}

@Composable
fun SkeletonDetailScreen(
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        // Title + subtitle
        ShimmerBox(width = 200.dp, height = 20.dp)
        Spacer(Modifier.height(Spacing.sm))
        ShimmerBox(width = 120.dp, height = 14.dp)
        Spacer(Modifier.height(Spacing.xl))
        // Card 1
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            ShimmerBox(width = 100.dp, height = 16.dp)
            Spacer(Modifier.height(Spacing.md))
            // Each of the three rows is a label and value pair. SpaceBetween pushes the 80dp label
            // to the start and the 120dp value to the end.
            repeat(3) { Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                ShimmerBox(width = 80.dp, height = 12.dp)
                ShimmerBox(width = 120.dp, height = 12.dp)
            } }
        }
        Spacer(Modifier.height(Spacing.lg))
        // Card 2
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).padding(16.dp),
        ) {
            ShimmerBox(width = 120.dp, height = 16.dp)
            Spacer(Modifier.height(Spacing.md))
            repeat(2) { Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                ShimmerBox(width = 90.dp, height = 12.dp)
                ShimmerBox(width = 100.dp, height = 12.dp)
            } }
        }
    }
}

@Composable
fun SkeletonChart(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).padding(16.dp),
    ) {
        ShimmerBox(width = 100.dp, height = 16.dp)
        Spacer(Modifier.height(Spacing.md))
        ShimmerBox(height = 160.dp, cornerRadius = 8.dp)
        Spacer(Modifier.height(Spacing.sm))
        // SpaceEvenly places the five 30dp label blocks with equal gaps between them and before
        // the first and after the last.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            repeat(5) { ShimmerBox(width = 30.dp, height = 10.dp) }
        }
    }
}

@Composable
fun SkeletonListScreen(
    modifier: Modifier = Modifier,
    showStats: Boolean = true,
    showHeader: Boolean = true,
    cardCount: Int = 6,
    showTopBar: Boolean = false,
    showAvatar: Boolean = false,
    showAction: Boolean = true,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // A top bar placeholder, for pages drawn without their screen's bar.
        if (showTopBar) ShimmerBox(height = 56.dp, cornerRadius = 0.dp)
        if (showStats) {
            // The stat row is created with its own defaults, so it always shows four cells, and
            // this screen's modifier does not reach it.
            SkeletonStatCards()
            Spacer(Modifier.height(Spacing.sm))
        }
        if (showHeader) {
            // The 16dp horizontal padding matches the inset of the stat row and of each card,
            // which keeps their left edges aligned.
            ShimmerBox(modifier = Modifier.padding(horizontal = 16.dp), height = 48.dp, cornerRadius = 12.dp)
            Spacer(Modifier.height(Spacing.sm))
        }
        repeat(cardCount) {
            // Each card gets 4dp of vertical padding, which leaves 8dp between neighbouring cards.
            // A cardCount of zero leaves only the stats and the header.
            SkeletonCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), showAvatar = showAvatar, showAction = showAction)
        }
    }
}
