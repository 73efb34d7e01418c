package com.m404.app.ui.disputes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.shared.model.DisputeMessageDto

/** Opening a dispute on one shop of an order: a reason the server offers and a description of 20 characters or more. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisputeCreateScreen(
    orderId: String,
    shopId: String,
    onBack: () -> Unit,
    onDisputed: (String) -> Unit,
    viewModel: DisputeCreateViewModel = viewModel(),
) {
    LaunchedEffect(orderId, shopId) { viewModel.load(orderId, shopId) }
    val state by viewModel.state.collectAsState()
    val opened = (state as? DisputeCreateViewModel.UiState.Success)?.disputeId
    LaunchedEffect(opened) { if (opened != null) onDisputed(opened) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.dispute_create_title)) }, navigationIcon = { DisputeDetailBackButton(onBack) })
        },
    ) { padding ->
        when (val s = state) {
            is DisputeCreateViewModel.UiState.Loading, is DisputeCreateViewModel.UiState.Success ->
                SkeletonDetailScreen(Modifier.padding(padding))
            is DisputeCreateViewModel.UiState.Error -> ApiErrorView(message = s.message, onRetry = onBack, modifier = Modifier.padding(padding))
            is DisputeCreateViewModel.UiState.Form -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                s.check.shop?.let { Text(stringResource(R.string.dispute_shop_label) + ": " + it.name, fontWeight = FontWeight.SemiBold) }
                s.check.order?.let { Text(stringResource(R.string.dispute_order_number, it.orderNumber)) }
                s.check.escrow?.let { Text(stringResource(R.string.dispute_escrow_amount, String.format("%.2f \u20ac", it.amount))) }
                Text(stringResource(R.string.dispute_create_reason_label), fontWeight = FontWeight.SemiBold)
                if (s.selectedReason.isBlank()) Text(stringResource(R.string.dispute_create_choose_reason), style = MaterialTheme.typography.bodySmall)
                s.check.reasons.forEach { (key, label) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(s.selectedReason == key, role = Role.RadioButton) { viewModel.setReason(key) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = s.selectedReason == key, onClick = null)
                        Text(label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                OutlinedTextField(
                    value = s.description,
                    onValueChange = viewModel::setDescription,
                    label = { Text(stringResource(R.string.dispute_create_description_label)) },
                    supportingText = { Text("${s.description.length}/20") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
                s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { viewModel.submit() },
                    enabled = !s.isSubmitting && s.selectedReason.isNotBlank() && s.description.length >= 20,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.dispute_create_submit)) }
            }
        }
    }
}

/** The dispute's status, reason, shop, order, amount held, description and the moderators' resolution. */
@Composable
fun DisputeInfoCard(
    status: String,
    statusLabel: String,
    reasonLabel: String,
    shopName: String,
    orderNumber: String,
    escrowAmount: Double,
    description: String,
    resolutionNotes: String?,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.dispute_detail_status_label) + ": " + statusLabel.ifBlank { status }, fontWeight = FontWeight.SemiBold,
                color = if (status == "open") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            Text(stringResource(R.string.dispute_reason_label) + ": " + reasonLabel)
            Text(stringResource(R.string.dispute_shop_label) + ": " + shopName)
            Text(stringResource(R.string.dispute_order_label) + ": " + orderNumber)
            Text(stringResource(R.string.dispute_escrow_label) + ": " + String.format("%.2f \u20ac", escrowAmount))
            Text(stringResource(R.string.dispute_detail_description_label), fontWeight = FontWeight.SemiBold)
            Text(description)
            resolutionNotes?.let {
                Text(stringResource(R.string.dispute_detail_resolution_label), fontWeight = FontWeight.SemiBold)
                Text(it)
            }
        }
    }
}

/** One message of the dispute: the buyer's own on the right. */
@Composable
fun DisputeMessageBubble(message: DisputeMessageDto) {
    val mine = message.senderRole == "buyer"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
        ) {
            Text(message.senderName, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            Text(message.message)
            Text(message.createdAt.take(16).replace('T', ' '), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A dispute of the buyer: its card, then the messages with the shop and the moderators, and a field to write. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisputeDetailScreen(
    disputeId: String,
    onBack: () -> Unit,
    viewModel: DisputeDetailViewModel = viewModel(),
) {
    LaunchedEffect(disputeId) { viewModel.load(disputeId) }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) HelpBottomSheet(screenKey = "disputes/detail") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.dispute_detail_title)) },
                navigationIcon = { DisputeDetailBackButton(onBack) },
                actions = { DisputeDetailHelpAction(showHelp) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, modifier = Modifier.fillMaxSize().padding(padding), label = "dispute") { s ->
            when (s) {
                is DisputeDetailViewModel.UiState.Loading -> SkeletonDetailScreen()
                is DisputeDetailViewModel.UiState.Error -> ApiErrorView(message = s.message, onRetry = { viewModel.load(disputeId) })
                is DisputeDetailViewModel.UiState.Content -> {
                    val listState = rememberLazyListState()
                    LaunchedEffect(s.detail.messages.size) { scrollToLastMessage(s.detail, listState) }
                    Column(Modifier.fillMaxSize()) {
                        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)) {
                            item { DisputeInfoItem(s.detail) }
                            IndexedMessageItem(s.detail.messages) { _, m -> m.id }
                        }
                        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp)) }
                        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = s.newMessage,
                                onValueChange = viewModel::setNewMessage,
                                placeholder = { Text(stringResource(R.string.dispute_detail_message_placeholder)) },
                                modifier = Modifier.weight(1f),
                            )
                            IconButton(onClick = { viewModel.sendMessage() }, enabled = !s.isSending && s.newMessage.isNotBlank()) {
                                DisputeSendIndicator(s)
                            }
                        }
                    }
                }
            }
        }
    }
}
