/*
 * Draws a vertical timeline of entries, where each entry is a row with a narrow canvas gutter on
 * the left and a text column on the right. The gutter holds a colored dot and line segments that
 * join it to the neighbouring rows. The text column shows a title, an optional date aligned to the
 * right and an optional subtitle. One infinite transition drives an alpha pulse for the whole
 * list, but only the dot of the last entry uses it.
 */
package com.m404.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.ui.theme.Spacing

@Composable
fun Timeline(
    entries: List<TimelineEntry>,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "timelinePulse")
    // Alpha moves from 0.6 to 1.0 over 1200 ms and then reverses, so one full pulse takes 2400 ms.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dotPulse"
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty list draws nothing. A single entry is both first and last, so it gets no line
        // segments, only a pulsing dot.
        entries.forEachIndexed { index, entry ->
            val isLast = index == entries.lastIndex
            val lineColor = MaterialTheme.colorScheme.surfaceVariant

            // IntrinsicSize.Min sizes the row to the text column's height, including its bottom
            // padding. The canvas then uses fillMaxHeight to match that height, so its lines reach
            // the row's bottom edge and meet the next row's upper segment.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Dot + vertical line column
                Canvas(
                    modifier = Modifier
                        .width(24.dp)
                        .fillMaxHeight()
                ) {
                    val centerX = size.width / 2f
                    val dotRadius = 5.dp.toPx()
                    // This is the dot's centre y. With a 5dp radius plus 4dp, the centre sits 9dp
                    // from the top, so the dot covers 4dp to 14dp.
                    val dotTop = dotRadius + 4.dp.toPx() // align dot near text top

                    // Line above dot (for non-first entries)
                    if (index > 0) {
                        // The upper segment runs from the row's top edge to the top of the dot
                        // (4dp), where it continues the previous row's lower segment.
                        drawLine(
                            color = lineColor,
                            start = Offset(centerX, 0f),
                            end = Offset(centerX, dotTop - dotRadius),
                            strokeWidth = 2.dp.toPx()
                        )
                    }

                    // Line below dot (for non-last entries)
                    if (!isLast) {
                        // The lower segment runs from the bottom of the dot (14dp) to the canvas
                        // bottom. The last entry skips it, so the line ends at that dot.
                        drawLine(
                            color = lineColor,
                            start = Offset(centerX, dotTop + dotRadius),
                            end = Offset(centerX, size.height),
                            strokeWidth = 2.dp.toPx()
                        )
                    }

                    // Dot
                    val alpha = if (isLast) pulseAlpha else 1f
                    // copy replaces the alpha of entry.color. This means dots other than the last
                    // are drawn fully opaque even if the entry color has its own transparency.
                    drawCircle(
                        color = entry.color.copy(alpha = alpha),
                        radius = dotRadius,
                        center = Offset(centerX, dotTop)
                    )
                }

                Spacer(modifier = Modifier.width(Spacing.sm))

                // Content column
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(bottom = if (isLast) 0.dp else Spacing.md)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) lets the title take the remaining width, which pushes the
                        // date to the right edge.
                        Text(
                            text = entry.title,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // When date is null, no date is shown and the title has the full width.
                        if (entry.date != null) {
                            Text(
                                text = entry.date,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                    }
                    // The 2dp spacer is added only with a subtitle, so an entry without one has no
                    // extra gap.
                    if (entry.subtitle != null) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = entry.subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
