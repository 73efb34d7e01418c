/*
 * Draws the wholesaler dashboard from the shared vendor dashboard view model. The screen starts
 * one load, collects the state and passes it to a content object built once per view model, which
 * is invoked inside the Scaffold. The other composables here each draw one part: the shop card
 * with its vacation switch, a two-column stats grid, quick-action chips, recent orders with status
 * pills, and escrow counts. All navigation goes out through callbacks. A local flag shared with
 * the top bar action toggles the help sheet.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.StatusPill
import com.m404.app.ui.products.euros
import com.m404.app.ui.vendor.VendorDashboardViewModel
import com.m404.shared.model.VendorEscrowSummaryDto
import com.m404.shared.model.VendorRecentOrderDto
import com.m404.shared.model.VendorShopDto
import com.m404.shared.model.VendorStatsDto

/**
 * Wholesaler dashboard: shop status, stats, quick actions, recent orders and escrow summary, read
 * from the vendor dashboard API; without a shop, an invitation to create one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrossisteDashboardScreen(
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
    onOpenVendorProducts: () -> Unit,
    onOpenVendorAccounting: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenCreateShop: () -> Unit,
    onOpenVendorShopForm: () -> Unit,
    onOpenMyShop: (String) -> Unit,
    viewModel: VendorDashboardViewModel = viewModel(),
) {
    // Keyed on Unit, so this loads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }

    if (showHelp.value) {
        // Uses the "grossiste" help key. Dismissing clears the flag, which closes the sheet.
        HelpBottomSheet("grossiste") { showHelp.value = false }
    }

    // Keyed only on the view model, so the callbacks are captured at the first composition. New
    // lambdas passed in later are not used unless the view model changes.
    val content = remember(viewModel) {
        GrossisteDashboardScreenContent(
            viewModel = viewModel,
            onCreateShop = onOpenCreateShop,
            onEditShop = onOpenVendorShopForm,
            onViewShop = onOpenMyShop,
            onManageProducts = onOpenVendorProducts,
            onViewOrders = onOpenOrders,
            onViewEscrows = onOpenVendorAccounting,
            onOrderClick = onOpenOrder,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.grossiste_dashboard)) },
                navigationIcon = { GrossisteBackIcon(onBack) },
                actions = { GrossisteHelpAction(showHelp) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The content object is called like a function with the latest state on every
            // recomposition.
            content(state)
        }
    }
}

@Composable
internal fun ShopStatusCard(
    shop: VendorShopDto,
    vacationToggling: Boolean,
    onVacationToggle: (Boolean, String?) -> Unit,
    onEditShop: () -> Unit,
    onViewShop: () -> Unit,
) {
    // Tapping the card opens the shop editor, the same target as the edit button below.
    Card(onClick = onEditShop, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Storefront, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(shop.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // An active shop shows an "active" pill. Any other shop shows the "error" tint.
                if (shop.isActive) {
                    StatusPill(stringResource(R.string.grossiste_shop_active), "active")
                } else {
                    StatusPill(stringResource(R.string.grossiste_shop_inactive), "error")
                }
            }
            // The switch shows shop.isVacation as the server reported it. It flips only when new
            // shop data arrives. The current vacation message is passed back so the toggle keeps
            // it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.grossiste_vacation_mode), modifier = Modifier.weight(1f))
                // Disabled while a toggle is on its way to the server.
                Switch(
                    checked = shop.isVacation,
                    onCheckedChange = { onVacationToggle(it, shop.vacationMessage) },
                    enabled = !vacationToggling,
                )
            }
            // The message shows only while the shop is on vacation and the message has non-blank
            // text.
            if (shop.isVacation && !shop.vacationMessage.isNullOrBlank()) {
                Text(
                    "${stringResource(R.string.grossiste_vacation_message)}: ${shop.vacationMessage}",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row {
                TextButton(onClick = onEditShop) { Text(stringResource(R.string.grossiste_edit_shop)) }
                TextButton(onClick = onViewShop) { Text(stringResource(R.string.grossiste_my_shop)) }
            }
        }
    }
}

@Composable
internal fun GrossisteStatsGrid(stats: VendorStatsDto) {
    // Each pair holds a label and its value as text, in a fixed order.
    val cells = listOf(
        stringResource(R.string.grossiste_active_products) to stats.activeProducts.toString(),
        stringResource(R.string.grossiste_total_sales) to stats.totalSales.toString(),
        stringResource(R.string.grossiste_pending_orders) to stats.pendingOrders.toString(),
        stringResource(R.string.grossiste_visits) to stats.visitCount.toString(),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) turns the four cells into two rows of two. weight(1f) gives each card half of
        // its row. A single leftover cell would take the full row.
        cells.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, value) ->
                    Card(Modifier.weight(1f)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/** The view-shop action is shown only when onViewShop is given (there is a shop). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GrossisteQuickActions(
    onManageProducts: () -> Unit,
    onViewOrders: () -> Unit,
    onViewEscrows: () -> Unit,
    onViewShop: (() -> Unit)?,
) {
    // The first three actions are always present. The shop action is added only when its callback
    // is not null.
    val actions = buildList {
        add(Triple(R.string.grossiste_my_products, Icons.Filled.Inventory2, onManageProducts))
        add(Triple(R.string.grossiste_orders, Icons.Filled.ReceiptLong, onViewOrders))
        add(Triple(R.string.grossiste_revenue_summary, Icons.Filled.AccountBalance, onViewEscrows))
        if (onViewShop != null) add(Triple(R.string.grossiste_my_shop, Icons.Filled.Storefront, onViewShop))
    }
    Column {
        Text(stringResource(R.string.grossiste_quick_actions), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // FlowRow wraps chips onto a new line when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            actions.forEach { (label, icon, onClick) ->
                AssistChip(
                    onClick = onClick,
                    label = { Text(stringResource(label)) },
                    leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
                )
            }
        }
    }
}

@Composable
internal fun RecentOrdersSection(
    orders: List<VendorRecentOrderDto>,
    onOrderClick: (String) -> Unit,
    onViewAll: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.grossiste_recent_orders),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onViewAll) { Text(stringResource(R.string.grossiste_view_all_orders)) }
            }
            // Each row opens its order by id. An empty list leaves only the header and the
            // view-all button.
            orders.forEachIndexed { index, order ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOrderClick(order.id) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(order.orderNumber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The buyer line is skipped when there is no username.
                        if (order.buyerUsername != null) {
                            Text(
                                "${stringResource(R.string.grossiste_buyer)}: ${order.buyerUsername}",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // The total is formatted by euros from the products package.
                        Text(euros(order.total), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        GrossisteOrderStatusPill(order.status)
                    }
                }
                // Dividers go only between rows: none after the last one, since the last index is
                // excluded.
                if (index < orders.lastIndex) HorizontalDivider()
            }
        }
    }
}

@Composable
private fun GrossisteOrderStatusPill(status: String) {
    // Maps an API status to a label and a pill tint; "delivered" and "completed" share one label.
    // An unknown status shows its raw text, and that same text is used as the tint key.
    val (label, tint) = when (status) {
        "pending" -> R.string.grossiste_status_pending to "pending"
        "processing" -> R.string.grossiste_status_processing to "info"
        "shipped" -> R.string.grossiste_status_shipped to "info"
        "delivered", "completed" -> R.string.grossiste_status_delivered to "success"
        "refunded" -> R.string.grossiste_status_refunded to "error"
        else -> null to status
    }
    StatusPill(if (label != null) stringResource(label) else status, tint)
}

@Composable
internal fun EscrowSummaryCard(summary: VendorEscrowSummaryDto) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.grossiste_escrow_summary), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The three figures are counts (Int), not amounts.
            EscrowRow(stringResource(R.string.grossiste_escrow_holding), summary.holding)
            EscrowRow(stringResource(R.string.grossiste_escrow_released), summary.releasedThisMonth)
            EscrowRow(stringResource(R.string.grossiste_escrow_disputed), summary.disputed)
        }
    }
}

@Composable
private fun EscrowRow(label: String, count: Int) {
    Row(Modifier.fillMaxWidth()) {
        // The weighted label takes the free width and pushes the count to the right edge.
        Text(label, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(count.toString(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
