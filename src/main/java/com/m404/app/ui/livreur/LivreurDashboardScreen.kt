/*
 * Shows the courier's assigned deliveries, fetched directly through LivreurApi with the app's
 * shared HTTP client. Three remembered values drive the screen: a refresh counter that re-runs the
 * fetch whenever it is incremented, the last loaded list (null until the first success), and a
 * failure flag. The body chooses the error view, spinner, empty state or list from these values in
 * that order. Tapping a card passes the delivery id to onOpenDelivery.
 */
package com.m404.app.ui.livreur

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.ErrorStateView
import com.m404.shared.model.LivreurDeliveryDto

/** The courier's assigned deliveries, with refresh and log out ([onOpenAddressBook]). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LivreurDashboardScreen(
    onBack: () -> Unit,
    onOpenAddressBook: () -> Unit,
    onOpenDelivery: (String) -> Unit,
) {
    // Incremented by both the refresh icon and the error view's retry. Its value is never read;
    // only the change matters.
    var refresh by remember { mutableIntStateOf(0) }
    var deliveries by remember { mutableStateOf<List<LivreurDeliveryDto>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on refresh, so each increment cancels any fetch still running and starts a new one.
    LaunchedEffect(refresh) {
        // failed is cleared before the call but deliveries is kept, so during a reload the
        // previous list stays on screen instead of the spinner.
        failed = false
        // A new LivreurApi is built for every fetch around MarketplaceApp.instance.httpClient.
        LivreurApi(MarketplaceApp.instance.httpClient).getDeliveries()
            .onSuccess { deliveries = it.deliveries }
            .onFailure { failed = true }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.livreur_dashboard_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                actions = {
                    IconButton(onClick = { refresh++ }) { Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry)) }
                    IconButton(onClick = onOpenAddressBook) {
                        // The logout icon's click goes to onOpenAddressBook.
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.livreur_logout))
                    }
                },
            )
        },
    ) { padding ->
        val list = deliveries
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // failed is checked first, so a failed reload hides any list loaded before it. list is
            // a local copy of deliveries so that it can be smart-cast to non-null after the null
            // check.
            when {
                failed -> ErrorStateView(
                    title = stringResource(R.string.livreur_loading_error),
                    message = "",
                    actionLabel = stringResource(R.string.retry),
                    onActionClick = { refresh++ },
                )
                // A null list means no fetch has succeeded yet.
                list == null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                list.isEmpty() -> EmptyStateView(
                    icon = Icons.Default.LocalShipping,
                    title = stringResource(R.string.livreur_no_deliveries),
                    subtitle = stringResource(R.string.livreur_no_deliveries_subtitle),
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keyed by delivery id, so ids must be unique in the list; a duplicate key
                    // makes LazyColumn throw.
                    items(list, key = { it.id }) { delivery ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { onOpenDelivery(delivery.id) }) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // Shows referenceId when present, otherwise the raw order id.
                                    Text(
                                        stringResource(R.string.livreur_order_reference, delivery.order.referenceId ?: delivery.order.id),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(livreurStatusLabel(delivery.status), color = MaterialTheme.colorScheme.primary)
                                }
                                Text(stringResource(R.string.livreur_total, delivery.order.grandTotal))
                                // The cash note shows only when paymentMethod is exactly "cash";
                                // any other value, including a different letter case, shows
                                // nothing.
                                if (delivery.order.paymentMethod == "cash") Text(stringResource(R.string.livreur_cash_payment))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The courier's words for a delivery status; an unknown status shows as it is. */
@Composable
internal fun livreurStatusLabel(status: String): String = when (status) {
    "assigned" -> stringResource(R.string.livreur_status_assigned)
    "en_route" -> stringResource(R.string.livreur_status_en_route)
    "arrived" -> stringResource(R.string.livreur_status_arrived)
    "cash_received" -> stringResource(R.string.livreur_status_cash_received)
    "completed" -> stringResource(R.string.livreur_status_completed)
    else -> status
}
