/*
 * Draws a grouped revenue bar chart on a Canvas, with a title above and a colour legend below.
 * Each time-series point gets gross, vendor-revenue and commission bars, plus a faded
 * previous-period revenue bar in front when a previous series is given. All bars share one
 * vertical scale and every height is multiplied by barProgress, so whatever animates that
 * Animatable drives the reveal.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.shared.model.TimeSeriesPointDto

internal class RevenueBarChartContent(
    private val timeSeries: List<TimeSeriesPointDto>,
    private val previousTimeSeries: List<TimeSeriesPointDto>?,
    private val barProgress: Animatable<Float, AnimationVector1D>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val currentValues = timeSeries.map { it.revenue }
        val previousValues = previousTimeSeries?.map { it.revenue }
        // The scale is the largest revenue across both periods, and net and commission bars are
        // measured against it too; with no points at all it falls back to 1.0.
        val maxValue = (currentValues + (previousValues ?: emptyList())).maxOrNull() ?: 1.0
        val grossColor = Color(0xFF7C3AED)
        val netColor = Color(0xFF10B981)
        val commissionColor = Color(0xFFEF4444).copy(alpha = 0.6f)
        val previousColor = Color(0xFF7C3AED).copy(alpha = 0.25f)
        // Reading the Animatable's value during composition makes the chart recompose on each
        // animation frame, so the bars grow as it advances.
        val revealProgress = barProgress.value
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = stringResource(R.string.vendor_accounting_revenue_chart),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
            ) {
                // Each group holds gross, net and commission bars, plus a previous-period bar when available
                val groupCount = if (previousTimeSeries != null) 4 else 3
                // Width is counted in bar units, with groupCount bars per point plus half a bar of
                // gap. For example, 7 points with a previous series give 31.5 units, so a
                // 315-pixel-wide canvas gets 10-pixel bars and 5-pixel gaps. With no points the
                // loop below draws nothing.
                val totalWidth = timeSeries.size * (groupCount + 0.5f)
                val barWidth = size.width / totalWidth
                val gap = barWidth * 0.5f
                // Each group starts index times one group width plus one gap, so with the numbers
                // above the groups begin at 0, 45, 90 pixels and so on.
                timeSeries.forEachIndexed { index, point ->
                    val x = index * (barWidth * groupCount + gap)
                    // Height is value over maxValue, times canvas height, times progress. For
                    // example, revenue 50 with a maximum of 200 on a 120-pixel canvas at full
                    // progress gives a 30-pixel bar.
                    val grossHeight = (point.revenue / maxValue * size.height * revealProgress).toFloat()
                    val netHeight = (point.vendorRevenue / maxValue * size.height * revealProgress).toFloat()
                    val commissionHeight = (point.commission / maxValue * size.height * revealProgress).toFloat()
                    // A previous bar is drawn only where the previous series has a point at the
                    // same index. Previous points past the end of timeSeries are never drawn.
                    if (previousTimeSeries != null && index < previousTimeSeries.size) {
                        val previousHeight =
                            (previousTimeSeries[index].revenue / maxValue * size.height * revealProgress).toFloat()
                        // The top edge is placed at the canvas height minus the bar height, so
                        // every bar stands on the bottom edge and grows upward.
                        drawRect(
                            color = previousColor,
                            topLeft = Offset(x, size.height - previousHeight),
                            size = Size(barWidth, previousHeight),
                        )
                    }
                    // When a previous series exists, its bar takes the first slot of the group, so
                    // the other three bars move one bar width to the right.
                    val baseX = x + if (previousTimeSeries != null) barWidth else 0f
                    drawRect(
                        color = grossColor,
                        topLeft = Offset(baseX, size.height - grossHeight),
                        size = Size(barWidth, grossHeight),
                    )
                    drawRect(
                        color = netColor,
                        topLeft = Offset(baseX + barWidth, size.height - netHeight),
                        size = Size(barWidth, netHeight),
                    )
                    drawRect(
                        color = commissionColor,
                        topLeft = Offset(baseX + barWidth * 2, size.height - commissionHeight),
                        size = Size(barWidth, commissionHeight),
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ChartLegendItem(color = grossColor, label = stringResource(R.string.vendor_accounting_gross))
                ChartLegendItem(color = netColor, label = stringResource(R.string.vendor_accounting_net))
                ChartLegendItem(
                    color = commissionColor,
                    label = stringResource(R.string.vendor_accounting_commission_label),
                )
                // This entry follows the same null check as the chart, so the legend lists the
                // previous period only when its bars can appear.
                if (previousTimeSeries != null) {
                    ChartLegendItem(color = previousColor, label = stringResource(R.string.vendor_accounting_previous_period))
                }
            }
        }
    }
}
