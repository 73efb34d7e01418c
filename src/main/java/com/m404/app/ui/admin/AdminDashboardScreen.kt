/*
 * Renders an admin dashboard in Jetpack Compose. The top-level screen starts data loading and
 * wallet-health polling when it enters composition, stops polling when it leaves, and fades
 * between the view model's state classes. The helper composables draw four KPI cards in a
 * two-column grid, a commissions card, animated line and bar charts on a Canvas, and a wallet
 * health list. Both charts use the same layout: a 36dp left gutter for axis values, a 24dp bottom
 * gutter for labels, five grid lines at quarters of the maximum, and an Animatable progress that
 * restarts whenever the data list changes. formatCrypto sets the number of decimals by currency
 * code and is used for the escrow amounts.
 */
package com.m404.app.ui.admin

import android.graphics.Paint
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.AccentCard
import com.m404.shared.model.AdminDashboardResponse
import kotlin.math.max

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminDashboardScreen(onBack: () -> Unit, viewModel: AdminDashboardViewModel = viewModel()) {
    // LaunchedEffect keyed on Unit runs once each time the screen enters composition, not on
    // recomposition, so load and the start of polling are not repeated when state changes. load is
    // called before startWalletHealthPolling.
    LaunchedEffect(Unit) { viewModel.load(); viewModel.startWalletHealthPolling() }
    // Counterpart of the start call above: onDispose calls stopWalletHealthPolling when the screen
    // leaves composition.
    DisposableEffect(Unit) { onDispose { viewModel.stopWalletHealthPolling() } }
    // collectAsState recomposes the screen on every new value the view model's state emits.
    val state by viewModel.state.collectAsState()
    // The Scaffold's inner padding p is applied to the animated content below so that content sits
    // under the top bar, not behind it.
    Scaffold(topBar = { TopAppBar(title = { AdminDashboardScreenTitle() }, navigationIcon = { AdminDashboardNavigationIcon(onBack) }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)) }) { p ->
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(animationSpec = tween(70)).togetherWith(fadeOut(animationSpec = tween(35))) },
            modifier = Modifier
                .fillMaxSize()
                .padding(p),
            label = "dashboardState",
            contentKey = { it::class },
        ) { currentState ->
            AdminDashboardAnimatedContent(viewModel, currentState)
        }
    }
}

/**
 * Lays out four KPI cards with FlowRow capped at two items per row, so they form a 2×2 grid with
 * 12dp gaps both ways.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KpiGrid(d: AdminDashboardResponse) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        maxItemsInEachRow = 2,
    ) {
        // weight(1f) comes from the FlowRow scope and gives each card in a row an equal share of
        // the width. The same Modifier value is passed to all four cards.
        val cardMap = Modifier.weight(1f)
        KpiCard(
            icon = Icons.Filled.People,
            label = stringResource(R.string.admin_dashboard_active_users_24h),
            value = "${d.activeUsers24h}",
            subtitle = stringResource(R.string.admin_dashboard_users_subtitle, d.totalUsers, d.totalVendors, d.totalGrossistes),
            modifier = cardMap,
            accentColor = Color(0xFF3B82F6),
        )
        KpiCard(
            icon = Icons.Filled.ShoppingCart,
            label = stringResource(R.string.admin_dashboard_orders),
            value = "${d.ordersToday}",
            subtitle = stringResource(R.string.admin_dashboard_orders_subtitle, d.ordersWeek, d.ordersMonth),
            modifier = cardMap,
            accentColor = Color(0xFF10B981),
        )
        // Builds one text per entry of the escrow amount map. For example, the entry LTC to 1.5
        // becomes "1.500000 LTC" through formatCrypto's six-decimal rule.
        val escrowsBreakdownParts = d.escrowsHoldingAmount.entries.map { (ccy, amt) -> "${formatCrypto(amt.toDouble(), ccy)} $ccy" }
        // The parts are joined with " | ". When the map is empty, the join gives an empty string
        // and the "none" resource is shown instead.
        val escrowsBreakdown = escrowsBreakdownParts.joinToString(" | ").ifEmpty { stringResource(R.string.admin_dashboard_none) }
        KpiCard(
            icon = Icons.Filled.Lock,
            label = stringResource(R.string.admin_dashboard_escrows_pending),
            value = "${d.escrowsHolding}",
            subtitle = escrowsBreakdown,
            modifier = cardMap,
            accentColor = Color(0xFFF59E0B),
        )
        // When there is at least one open dispute, the subtitle switches to the action-required
        // text and highlightValue paints the count red. At zero, it shows the "none" text in the
        // normal colour.
        KpiCard(
            icon = Icons.Filled.Gavel,
            label = stringResource(R.string.admin_dashboard_open_disputes),
            value = "${d.openDisputes}",
            subtitle = if (d.openDisputes > 0) {
                stringResource(R.string.admin_dashboard_action_required)
            } else {
                stringResource(R.string.admin_dashboard_none)
            },
            modifier = cardMap,
            highlightValue = d.openDisputes > 0,
            accentColor = Color(0xFFF44336),
        )
    }
}

/**
 * Stacks the icon, the value (22sp bold), the label and a faded 10sp subtitle inside an
 * AccentCard. The icon is tinted with accentColor. When highlightValue is true, the value is
 * painted in fixed red no matter what the accent is.
 */
@Composable private fun KpiCard(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String, subtitle: String, modifier: Modifier = Modifier, highlightValue: Boolean = false, accentColor: Color = MaterialTheme.colorScheme.primary) {
    AccentCard(
        accentColor = accentColor,
        modifier = modifier,
    ) {
        Column(Modifier.padding(12.dp)) {
            Icon(icon, null, Modifier.size(20.dp), tint = accentColor)
            Spacer(Modifier.height(8.dp))
            Text(value, color = if (highlightValue) Color(0xFFF44336) else MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 10.sp, lineHeight = 13.sp)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CommissionCards(commissions: Map<String, Double>, wallets: String = "", walletsLabel: String = "") {
    // An empty commission map renders nothing at all, with no card and no title.
    if (commissions.isEmpty()) return
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.admin_dashboard_commissions), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { CommissionChipsRow(commissions) }
            // The wallets section, with its divider, label and text, appears only when wallets is
            // non-empty. Its default empty value therefore hides the section.
            if (wallets.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                Spacer(Modifier.height(8.dp))
                // An empty walletsLabel falls back to the my-commissions string resource.
                Text(walletsLabel.ifEmpty { stringResource(R.string.admin_dashboard_my_commissions) }, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text(wallets, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f), fontSize = 10.sp)
            }
        }
    }
}

@Composable internal fun CommissionChip(currency: String, amount: String, modifier: Modifier = Modifier) {
    // The three listed currency codes get fixed brand-style colours. Any other code, including a
    // lowercase one, uses the theme's primary colour.
    val chipColor = when (currency) {
        "BTC" -> Color(0xFFF7931A)
        "LTC" -> Color(0xFF345D9D)
        "XMR" -> Color(0xFFFF6600)
        else -> MaterialTheme.colorScheme.primary
    }
    // The chip background is the chip colour at 12% alpha, and the border is the same colour at
    // 15%, so the tint follows the currency.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = chipColor.copy(alpha = 0.12f)),
        border = BorderStroke(0.5.dp, chipColor.copy(alpha = 0.15f)),
    ) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(currency, color = chipColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(amount, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable internal fun LineChartCard(title: String, labels: List<String>, data: List<Int>, lineColor: Color, fillColor: Color) {
    // The early return is needed because data.max() further down throws on an empty list. An empty
    // series therefore draws no card.
    if (data.isEmpty()) return
    // Progress runs from 0 to 1 and is remembered across recompositions so the reveal animation is
    // not reset by unrelated state changes.
    val chartProgress = remember { Animatable(0f) }
    // The effect is keyed on the data list. A list that is not equal to the previous one snaps
    // progress back to 0 and replays the 800ms reveal. An equal list does not restart it.
    LaunchedEffect(data) {
        chartProgress.snapTo(0f)
        chartProgress.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            val textColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            // Reading the Animatable value here during composition makes the card recompose on
            // each animation frame, which redraws the Canvas with the new progress.
            val progress = chartProgress.value
            Canvas(Modifier.fillMaxWidth().height(180.dp)) {
                // The maximum is floored at 1 so all-zero data does not divide by zero. For
                // example, data [0, 0] gives maxVal 1 and every point sits on the baseline.
                val maxVal = max(data.max(), 1).toFloat()
                val leftPad = 36.dp.toPx()
                val bottomPad = 24.dp.toPx()
                val chartWidth = size.width - leftPad
                val chartHeight = size.height - bottomPad
                // Points are spread evenly from leftPad to the right edge, n points over n−1
                // steps. For example, a 336px chart width and 8 points give stepX 48. A single
                // point uses divisor 1 and sits at leftPad.
                val stepX = chartWidth / max(data.size - 1, 1)

                val paint = Paint().apply {
                    color = textColor.hashCode()
                    textSize = 9.dp.toPx()
                    isAntiAlias = true
                }
                // Horizontal grid lines with their axis values
                for (i in 0 until 5) {
                    // i from 0 to 4 moves from the baseline (i=0) to the top (i=4). Each grid
                    // value is maxVal·i/4, truncated to Int: for maxVal 10 the labels read 0, 2,
                    // 5, 7, 10.
                    val y = chartHeight - chartHeight * i / 4f
                    drawLine(textColor.copy(alpha = 0.2f), Offset(leftPad, y), Offset(size.width, y), strokeWidth = 1f)
                    // Axis values are drawn through the platform canvas because this DrawScope has
                    // no text call. They sit 2dp from the left edge with the baseline 4dp below
                    // the line.
                    drawContext.canvas.nativeCanvas.drawText("${(maxVal * i / 4).toInt()}", 2.dp.toPx(), y + 4.dp.toPx(), paint)
                }

                // Reveal the chart from left to right as the animation progresses
                clipRect(0f, 0f, leftPad + chartWidth * progress, size.height) {
                    val fillPath = Path()
                    // The fill polygon starts on the baseline at the first x, runs through every
                    // data point, drops back to the baseline under the last point, and closes.
                    // This shades the area under the line.
                    fillPath.moveTo(leftPad, chartHeight)
                    data.forEachIndexed { i, v ->
                        fillPath.lineTo(i * stepX + leftPad, chartHeight - v / maxVal * chartHeight)
                    }
                    fillPath.lineTo((data.size - 1) * stepX + leftPad, chartHeight)
                    fillPath.close()
                    drawPath(fillPath, fillColor)

                    val linePath = Path()
                    data.forEachIndexed { i, v ->
                        val x = i * stepX + leftPad
                        val y = chartHeight - v / maxVal * chartHeight
                        // The first point uses moveTo so the stroke does not start from the path
                        // origin.
                        if (i == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
                    }
                    drawPath(linePath, lineColor, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

                    // Dots of 3dp radius mark each data point, using the same x and y formula as
                    // both paths.
                    data.forEachIndexed { i, v ->
                        drawCircle(lineColor, 3.dp.toPx(), Offset(i * stepX + leftPad, chartHeight - v / maxVal * chartHeight))
                    }
                }

                val labelPaint = Paint().apply {
                    color = textColor.hashCode()
                    textSize = 8.dp.toPx()
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                }
                // Only every fifth label and the last one are drawn
                labels.forEachIndexed { i, label ->
                    if (i % 5 == 0 || i == labels.lastIndex) {
                        val x = i * stepX + leftPad
                        // The label baseline sits 2dp above the Canvas bottom, inside the 24dp
                        // bottom gutter.
                        drawContext.canvas.nativeCanvas.drawText(label, x, size.height - 2.dp.toPx(), labelPaint)
                    }
                }
            }
        }
    }
}

@Composable internal fun BarChartCard(title: String, labels: List<String>, data: List<Int>, barColor: Color) {
    // Same guard as the line chart: data.max() below would throw on an empty list.
    if (data.isEmpty()) return
    val barProgress = remember { Animatable(0f) }
    // Restarts a 600ms grow animation from 0 each time the data list changes to an unequal one.
    LaunchedEffect(data) {
        barProgress.snapTo(0f)
        barProgress.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            val textColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            val progress = barProgress.value
            Canvas(Modifier.fillMaxWidth().height(180.dp)) {
                val maxVal = max(data.max(), 1).toFloat()
                val leftPad = 36.dp.toPx()
                val bottomPad = 24.dp.toPx()
                val chartWidth = size.width - leftPad
                val chartHeight = size.height - bottomPad
                // Each bar gets a slot of chartWidth divided by the bar count. The bar takes 70%
                // of the slot and the other 30% is split evenly on both sides. For example, a
                // width of 300 with 10 bars gives 30px slots, 21px bars and 4.5px margins.
                val barWidth = chartWidth / data.size * 0.7f
                val gap = chartWidth / data.size * 0.3f

                val paint = Paint().apply {
                    color = textColor.hashCode()
                    textSize = 9.dp.toPx()
                    isAntiAlias = true
                }
                // Horizontal grid lines with their axis values
                for (i in 0 until 5) {
                    // Grid lines and truncated quarter values are computed exactly as in the line
                    // chart.
                    val y = chartHeight - chartHeight * i / 4f
                    drawLine(textColor.copy(alpha = 0.2f), Offset(leftPad, y), Offset(size.width, y), strokeWidth = 1f)
                    drawContext.canvas.nativeCanvas.drawText("${(maxVal * i / 4).toInt()}", 2.dp.toPx(), y + 4.dp.toPx(), paint)
                }

                // slotWidth is the full per-bar step. Bars and labels are both positioned from it,
                // so a label stays under its bar.
                val slotWidth = chartWidth / data.size
                // Bars grow from the baseline as the animation progresses
                data.forEachIndexed { i, v ->
                    val barHeight = v / maxVal * chartHeight * progress
                    drawRoundRect(
                        barColor,
                        topLeft = Offset(leftPad + i * slotWidth + gap / 2, chartHeight - barHeight),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                }

                val labelPaint = Paint().apply {
                    color = textColor.hashCode()
                    textSize = 8.dp.toPx()
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                }
                // Only every fifth label and the last one are drawn
                labels.forEachIndexed { i, label ->
                    if (i % 5 == 0 || i == labels.lastIndex) {
                        // Unlike the line chart, which puts labels on its points, bar labels are
                        // centred in their slot, under the middle of the bar.
                        val x = leftPad + i * slotWidth + slotWidth / 2
                        drawContext.canvas.nativeCanvas.drawText(label, x, size.height - 2.dp.toPx(), labelPaint)
                    }
                }
            }
        }
    }
}

@Composable
internal fun WalletHealthPanel(health: AdminDashboardViewModel.WalletHealthState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.admin_dashboard_wallet_health), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Exactly one of three views is shown: a spinner with the verifying text while
            // loading, the error message, or one row per wallet once loaded.
            when (health) {
                is AdminDashboardViewModel.WalletHealthState.Loading -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.admin_dashboard_verifying), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
                is AdminDashboardViewModel.WalletHealthState.Error -> {
                    Text(health.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                is AdminDashboardViewModel.WalletHealthState.Loaded -> {
                    // Each entry is split into chain and health entry. An 8dp spacer follows every
                    // row, the last one included.
                    health.wallets.forEach { (chain, entry) ->
                        WalletHealthRow(chain, entry)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

@Composable private fun WalletHealthRow(chain: String, entry: WalletHealthEntry) {
    // Only the exact status string "healthy" counts as OK. Any other value, including a different
    // letter case, is shown as an error.
    val isOk = entry.status == "healthy"
    val statusColor = Color(if (isOk) 0xFF4CAF50 else 0xFFF44336)
    val statusLabel = if (isOk) stringResource(R.string.admin_dashboard_wallet_ok) else stringResource(R.string.admin_dashboard_wallet_error)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(statusColor, RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(8.dp))
        // The chain name has a fixed 40dp width so the status texts line up across rows. The
        // status text then takes the remaining width before the latency.
        Text(chain, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(40.dp))
        Text(statusLabel, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        // Latency is converted with toLong before printing, so a fractional value is truncated:
        // 123.9 would show as "123ms".
        Text("${entry.latency_ms.toLong()}ms", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // The error detail line appears only for non-OK rows that carry an error text. It is indented
    // 16dp to sit under the chain name, past the status dot.
    if (!isOk && entry.error != null) {
        Text(entry.error, color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f), fontSize = 11.sp, modifier = Modifier.padding(start = 16.dp, top = 2.dp))
    }
}

/**
 * Sets decimals by currency code: 8 for BTC, 6 for LTC and XMR, and 4 for any other code. For
 * example, 0.1 BTC gives "0.10000000" and 12.5 of an unlisted code gives "12.5000". String.format
 * uses the default locale, so the decimal separator can be a comma.
 */
internal fun formatCrypto(amount: Double, currency: String): String = when (currency) {
    "BTC" -> "%.8f".format(amount)
    "LTC", "XMR" -> "%.6f".format(amount)
    else -> "%.4f".format(amount)
}
