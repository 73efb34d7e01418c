/*
 * Shows one courier delivery from LivreurDeliveryDetailViewModel's state and lets the courier move
 * it to its next status. The screen loads the delivery whenever deliveryId changes, then draws the
 * Loading, Error or Content state. In Content, the action area shows one of three things: a
 * completed notice, a cash amount form, or a button for the next status. A proof photo comes from
 * the system content picker and its URI is stored in the view model. Its bytes are read off the
 * main thread only when the upload button is tapped. StatusSteps builds the ordered list of steps
 * and ticks each one up to the current status.
 */
package com.m404.app.ui.livreur

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ErrorStateView
import com.m404.shared.model.LivreurDeliveryDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One delivery: its status steps, the address card, the items and totals, the next step's action
 * (the cash received first for a cash order), and the proof photo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LivreurDeliveryDetailScreen(
    deliveryId: String,
    onBack: () -> Unit,
    viewModel: LivreurDeliveryDetailViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-runs load when deliveryId changes; the error view's retry calls the same load directly.
    LaunchedEffect(deliveryId) { viewModel.load(deliveryId) }
    // A cancelled pick returns null, which is ignored, so any URI chosen earlier stays set.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setProofPhotoUri(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.livreur_delivery_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // s is a stable local, so each branch can smart-cast the state to its subtype.
            when (val s = state) {
                is LivreurDeliveryDetailViewModel.UiState.Loading ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is LivreurDeliveryDetailViewModel.UiState.Error -> ErrorStateView(
                    title = stringResource(R.string.livreur_loading_error),
                    message = s.message,
                    actionLabel = stringResource(R.string.retry),
                    onActionClick = { viewModel.load(deliveryId) },
                )
                is LivreurDeliveryDetailViewModel.UiState.Content -> {
                    val delivery = s.delivery
                    // These two are remembered inside the Content branch only. If the state leaves
                    // Content for Loading or Error and comes back, the typed amount resets to
                    // empty and the error flag to false.
                    var cash by remember { mutableStateOf("") }
                    var cashError by remember { mutableStateOf(false) }
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Shows referenceId when present, otherwise the raw order id, as on the
                        // dashboard.
                        Text(
                            stringResource(R.string.livreur_order_reference, delivery.order.referenceId ?: delivery.order.id),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        StatusSteps(delivery)
                        Card(modifier = Modifier.fillMaxWidth()) {
                            with(DeliveryAddressCardContent(delivery, context)) { Content() }
                        }
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(stringResource(R.string.livreur_items), fontWeight = FontWeight.Bold)
                                // One line per item; quantity 2 and title "Soap" give "2 × Soap".
                                delivery.order.items.forEach { Text("${it.quantity} × ${it.title}") }
                                Text(stringResource(R.string.livreur_items_subtotal, delivery.order.itemsSubtotal))
                                Text(stringResource(R.string.livreur_delivery_fee, delivery.order.deliveryFee))
                                Text(stringResource(R.string.livreur_total, delivery.order.grandTotal), fontWeight = FontWeight.Bold)
                                if (delivery.order.paymentMethod == "cash") Text(stringResource(R.string.livreur_cash_payment))
                            }
                        }
                        // Only a cash order at status "arrived" gets the cash form. A non-cash
                        // order at "arrived" has cashDue false and falls to the else branch.
                        val cashDue = delivery.order.paymentMethod == "cash" && delivery.status == "arrived"
                        // The branches are checked in order: completed, then cashDue, then the
                        // next-step button. A completed delivery therefore never shows the cash
                        // form.
                        when {
                            delivery.status == "completed" -> Text(
                                stringResource(R.string.livreur_delivery_completed),
                                color = Color(0xFF10B981),
                                fontWeight = FontWeight.Bold,
                            )
                            cashDue -> {
                                OutlinedTextField(
                                    value = cash,
                                    onValueChange = { cash = it; cashError = false },
                                    label = { Text(stringResource(R.string.livreur_cash_amount_label)) },
                                    isError = cashError,
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                if (cashError) Text(stringResource(R.string.livreur_invalid_amount), color = MaterialTheme.colorScheme.error)
                                Button(
                                    onClick = {
                                        val amount = cash.replace(',', '.').toDoubleOrNull()
                                        if (amount == null || amount < 0) cashError = true
                                        else scope.launch { CashReceivedEffect(viewModel, deliveryId, amount, context).execute() }
                                    },
                                    enabled = !s.isUpdating,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(stringResource(R.string.livreur_cash_received_action)) }
                            }
                            else -> {
                                // "assigned" leads to "en_route" and "en_route" leads to
                                // "arrived". Every other status, such as "arrived" on a card
                                // order, "cash_received", or an unknown value, offers "completed".
                                val (next, label) = when (delivery.status) {
                                    "assigned" -> "en_route" to R.string.livreur_en_route_action
                                    "en_route" -> "arrived" to R.string.livreur_arrived_action
                                    else -> "completed" to R.string.livreur_delivered_action
                                }
                                Button(
                                    onClick = { scope.launch { viewModel.updateStatus(deliveryId, next) } },
                                    enabled = !s.isUpdating,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(stringResource(label)) }
                            }
                        }
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(stringResource(R.string.livreur_proof_photo_label), fontWeight = FontWeight.Bold)
                                // This note depends on the server's hasProofPhoto flag, not on a
                                // photo picked in this session.
                                if (delivery.hasProofPhoto) Text(stringResource(R.string.livreur_proof_photo_sent), color = Color(0xFF10B981))
                                Text(
                                    stringResource(R.string.livreur_proof_photo_hint),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                OutlinedButton(onClick = { pickPhoto.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                                    // Once a file is picked, the button shows the URI's last path
                                    // segment instead of the generic label.
                                    Text(s.proofPhotoUri?.lastPathSegment ?: stringResource(R.string.livreur_proof_photo_label))
                                }
                                val uri = s.proofPhotoUri
                                // The upload button appears only after a photo has been picked.
                                if (uri != null) {
                                    Button(
                                        onClick = {
                                            scope.launch {
                                                // The whole file is read into memory on the IO
                                                // dispatcher. An exception or a null stream yields
                                                // null bytes.
                                                val bytes = withContext(Dispatchers.IO) {
                                                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                                                }
                                                // With null bytes nothing is uploaded and no message
                                                // is shown. When the resolver reports no MIME type,
                                                // "image/jpeg" is sent.
                                                if (bytes != null) viewModel.uploadProofPhoto(
                                                    deliveryId, bytes, context.contentResolver.getType(uri) ?: "image/jpeg"
                                                )
                                            }
                                        },
                                        enabled = !s.isUploadingPhoto,
                                        modifier = Modifier.fillMaxWidth(),
                                    ) { with(ButtonLabelContent(s)) { Content() } }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The delivery's steps in order, each ticked once reached; the cash step only for a cash order. */
@Composable
private fun StatusSteps(delivery: LivreurDeliveryDto) {
    // takeIf gives null for a non-cash order and listOfNotNull drops it. A cash order has five
    // steps; any other order has four.
    val steps = listOfNotNull("assigned", "en_route", "arrived", "cash_received".takeIf { delivery.order.paymentMethod == "cash" }, "completed")
    // indexOf returns -1 for a status not in the list, so no step is ticked. A non-cash order at
    // "cash_received" is one such case.
    val reached = steps.indexOf(delivery.status)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            steps.forEachIndexed { i, step ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(
                        if (i <= reached) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        contentDescription = null,
                        tint = if (i <= reached) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Only the current step is bold; the earlier ticked steps use normal weight.
                    Text(livreurStatusLabel(step), fontWeight = if (i == reached) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
