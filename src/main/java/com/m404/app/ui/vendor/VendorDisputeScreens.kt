/*
 * Renders the vendor's dispute screens: a paged list of disputes and the detail of one dispute
 * with its message thread and reply box. Each screen starts its view model's load on entering
 * composition, collects the model's state, and swaps the body through AnimatedContent keyed on the
 * state's class. On the list, the last row drives paging by calling loadMore. Both screens show
 * status through vendorDisputeStatusLabel, which maps known status codes to local strings.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet

/** The label of a dispute's status (others as the server names them). */
@Composable
fun vendorDisputeStatusLabel(status: String, serverLabel: String): String = when (status) {
    "open" -> stringResource(R.string.vendor_disputes_status_open)
    "under_review" -> stringResource(R.string.vendor_disputes_status_under_review)
    "resolved_buyer" -> stringResource(R.string.vendor_disputes_status_resolved_buyer)
    "resolved_vendor" -> stringResource(R.string.vendor_disputes_status_resolved_vendor)
    "resolved_split" -> stringResource(R.string.vendor_disputes_status_resolved_split)
    else -> serverLabel.ifEmpty { stringResource(R.string.vendor_disputes_unknown) }
}

/** The disputes opened against the shop, newest first, filtered by status. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorDisputeListScreen(
    onBack: () -> Unit,
    onOpenDispute: (String) -> Unit,
    viewModel: VendorDisputeListViewModel = viewModel(),
) {
    // Keyed on the model, so the load runs once when the screen enters composition and again only
    // if a different model instance is supplied; recompositions do not repeat it.
    LaunchedEffect(viewModel) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_disputes_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
            )
        },
    ) { padding ->
        val content = remember(viewModel, onOpenDispute) { VendorDisputeListStateContent(viewModel, onOpenDispute) }
        // Keying content on the state's class means a change between kinds of state animates,
        // while a new state of the same kind, such as a Content with more disputes, recomposes in
        // place without a transition. The builder above is remembered against the model and the
        // click callback, so state changes do not recreate it.
        AnimatedContent(targetState = state, contentKey = { it::class }, modifier = Modifier.fillMaxSize().padding(padding), label = "vendorDisputes") { s ->
            content(this, s)
        }
    }
}

/** The rows of the disputes list; the last one asks for the next page. */
@Composable
fun DisputeListContent(
    uiState: VendorDisputeListViewModel.UiState.Content,
    onDisputeClick: (String) -> Unit,
    viewModel: VendorDisputeListViewModel,
) {
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by dispute id, so ids must be unique within the list, because LazyColumn
        // rejects duplicate keys. The effect on the last row fires when that row is composed and
        // is keyed by its index, so each new last position asks only once. For example, with 20
        // rows, row 19 triggers loadMore, and after a page brings the list to 40, row 39 triggers
        // it again.
        itemsIndexed(uiState.disputes, key = { _, d -> d.id }) { index, d ->
            if (index == uiState.disputes.lastIndex) LaunchedEffect(index) { viewModel.loadMore() }
            Card(Modifier.fillMaxWidth().clickable { onDisputeClick(d.id) }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row {
                        // Weight 1 gives the order number all the width the status label leaves
                        // free; a null order number formats as an empty string.
                        Text(stringResource(R.string.vendor_disputes_order, d.orderNumber.orEmpty()), fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f))
                        Text(vendorDisputeStatusLabel(d.status, d.statusLabel), color = MaterialTheme.colorScheme.primary)
                    }
                    Text(stringResource(R.string.vendor_disputes_reason, d.reasonLabel))
                    d.buyerUsername?.let { Text(stringResource(R.string.vendor_disputes_buyer, it), style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/** One dispute of the shop: its reason, the buyer's account, the messages, and the shop's reply while it is open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorDisputeDetailScreen(
    disputeId: String,
    onBack: () -> Unit,
    viewModel: VendorDisputeDetailViewModel = viewModel(),
) {
    // Keyed on the id, so when the same screen is given another dispute id, it loads that dispute.
    LaunchedEffect(disputeId) { viewModel.load(disputeId) }
    val state by viewModel.state.collectAsState()
    // The help flag is shared with the top-bar action and cleared by the sheet's callback; the
    // sheet is composed only while the flag is true.
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/disputes/detail") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_dispute_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = { VendorDisputeHelpAction(showHelp) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "vendorDispute") { s ->
            VendorDisputeDetailBody(padding, disputeId, viewModel, s)
        }
    }
}

/**
 * Lays out one loaded dispute as a single scrolling column: a header with the order number and
 * status, then the reason, the optional description and resolution notes, the escrow amount, and
 * every message as a card. The reply field and send button appear only while the state allows
 * replies. The reply text and sending are hoisted: typing goes out through onMessageTextChange and
 * the button calls onSendMessage.
 */
@Composable
fun DisputeDetailContent(
    state: VendorDisputeDetailViewModel.UiState.Content,
    disputeId: String,
    onMessageTextChange: (String) -> Unit,
    onSendMessage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = state.dispute
    Column(modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            Text(stringResource(R.string.vendor_dispute_detail_order, state.order.orderNumber), fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Text(vendorDisputeStatusLabel(d.status, d.statusLabel), color = MaterialTheme.colorScheme.primary)
        }
        Text(stringResource(R.string.vendor_dispute_detail_reason, d.reasonLabel))
        d.description?.let { Text(stringResource(R.string.vendor_dispute_detail_description) + " : " + it) }
        // The amount is formatted to two decimals in the default locale, so 12.5 shows as 12.50,
        // or as 12,50 where the locale uses a decimal comma.
        Text(stringResource(R.string.vendor_dispute_detail_escrow, String.format("%.2f", state.escrow.amount), state.escrow.currency))
        d.resolutionNotes?.let { Text(stringResource(R.string.vendor_dispute_detail_resolution) + " : " + it) }
        Text(stringResource(R.string.vendor_dispute_detail_messages_count, state.messages.size), style = MaterialTheme.typography.titleMedium)
        state.messages.forEach { m ->
            val mine = m.senderRole == "vendor"
            // Messages whose sender role is "vendor" are the shop's own: they are inset 32dp from
            // the start and tinted with the primary container colour. All other messages are inset
            // from the end and use the default card colours.
            Card(
                Modifier.fillMaxWidth().padding(start = if (mine) 32.dp else 0.dp, end = if (mine) 0.dp else 32.dp),
                colors = if (mine) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text(m.senderName.orEmpty(), style = MaterialTheme.typography.labelSmall)
                    Text(m.message)
                }
            }
        }
        // The reply area exists only while canAddMessage is true; any sendError is shown between
        // the field and the button.
        if (state.canAddMessage) {
            OutlinedTextField(state.messageText, onMessageTextChange, label = { Text(stringResource(R.string.vendor_dispute_detail_message_placeholder)) },
                modifier = Modifier.fillMaxWidth())
            state.sendError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Sending is blocked while a send is in flight and while the text is blank, so
            // whitespace-only input such as three spaces leaves the button disabled.
            Button(onClick = onSendMessage, enabled = !state.isSending && state.messageText.isNotBlank()) {
                Text(stringResource(R.string.vendor_dispute_detail_send))
            }
        }
    }
}
