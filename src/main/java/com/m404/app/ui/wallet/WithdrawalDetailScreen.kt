/*
 * Shows one withdrawal's detail. Data loads whenever the currency or withdrawal id changes, and
 * each state is drawn by a cached WithdrawalDetailAnimatedContent. A local showHelp flag opens the
 * help sheet, the sheet clears the flag when dismissed, and the top-bar help action receives the
 * same flag. The card composables below each take the detail response or one of its fields.
 * DetailContent lays out WithdrawalDetailBody inside a padded Box.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.StatusPill
import com.m404.app.ui.components.Timeline
import com.m404.app.ui.components.TimelineEntry
import com.m404.shared.model.TimelineStepDto
import com.m404.shared.model.WithdrawalDetailResponse

/** One withdrawal: its status, its progress, the amounts, the address and the txid or the reason it was refused. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawalDetailScreen(
    currency: String,
    withdrawalId: String,
    onBack: () -> Unit,
    viewModel: WithdrawalDetailViewModel = viewModel(),
) {
    // Either key changing triggers a fresh load, so the screen can be reused for another
    // withdrawal.
    LaunchedEffect(currency, withdrawalId) { viewModel.load(currency, withdrawalId) }
    val state by viewModel.state.collectAsState()
    // remember keeps the flag across recompositions but not across configuration changes, so the
    // sheet closes on rotation.
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) {
        // The sheet is composed only while the flag is true. Its dismiss lambda resets the flag,
        // which removes it.
        HelpBottomSheet(screenKey = "wallet/withdrawal") { showHelp.value = false }
    }
    // Rebuilt only when onBack changes, so the top bar does not get a new button object on every
    // recomposition.
    val backButton = remember(onBack) { WithdrawalDetailBackButton(onBack) }
    // No keys are needed, because the showHelp state object is itself remembered and stays the
    // same reference.
    val helpAction = remember { WithdrawalDetailHelpAction(showHelp) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.wallet_withdrawal_detail_title)) },
                navigationIcon = { backButton() },
                actions = { helpAction(this) },
            )
        },
    ) { padding ->
        val content = remember(viewModel, currency, withdrawalId, padding) {
            // Cached against the view model, both ids and the padding. A change in scaffold
            // padding rebuilds the content, while state changes only re-invoke it.
            WithdrawalDetailAnimatedContent(padding, viewModel, currency, withdrawalId)
        }
        // The cached content is invoked with the AnimatedContent scope and each new state.
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "withdrawal") { content(this, it) }
    }
}

@Composable
internal fun DetailContent(detail: WithdrawalDetailResponse) {
    Box(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // WithdrawalDetailBody(detail) yields content that is run in this Box's scope.
        WithdrawalDetailBody(detail)(this)
    }
}

@Composable
internal fun StatusHeaderCard(detail: WithdrawalDetailResponse) {
    Card(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${WalletFormatter.formatCrypto(detail.amount)} ${detail.currency}", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // An empty statusLabel falls back to the raw status string. The pill's kind always
            // comes from the raw status.
            StatusPill(text = detail.statusLabel.ifEmpty { detail.status }, status = statusKind(detail.status))
            // The EUR value is hidden for zero or negative amounts.
            if (detail.eurValue > 0) {
                Text("${WalletFormatter.formatEur(detail.eurValue)} €", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The first 16 characters of an ISO timestamp are kept and the T becomes a space, so
            // yyyy-MM-ddTHH:mm:ss turns into yyyy-MM-dd HH:mm. Shorter strings are shown whole.
            Text(detail.createdAt.take(16).replace('T', ' '), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun TimelineCard(timeline: List<TimelineStepDto>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.wallet_withdrawal_progress), fontWeight = FontWeight.SemiBold)
            Timeline(
                timeline.map { step ->
                    TimelineEntry(
                        title = step.label.ifEmpty { step.step },
                        date = step.timestamp?.take(16)?.replace('T', ' '),
                        color = when {
                            // isError is checked first, so a step that is both completed and
                            // failed shows red. Completed steps are green and all others grey.
                            step.isError -> Color(0xFFEF4444)
                            step.completed -> Color(0xFF10B981)
                            else -> Color(0xFF6B7280)
                        },
                    )
                },
            )
        }
    }
}

@Composable
internal fun AmountBreakdownCard(detail: WithdrawalDetailResponse) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.wallet_withdrawal_breakdown), fontWeight = FontWeight.SemiBold)
            // Gross, fee and net are shown as the server sends them. Nothing here checks that net
            // equals gross minus fee.
            BreakdownRow(stringResource(R.string.wallet_gross_amount), detail.amount, detail.currency)
            BreakdownRow(stringResource(R.string.wallet_network_fee), detail.fee, detail.currency)
            BreakdownRow(stringResource(R.string.wallet_net_sent), detail.netAmount, detail.currency)
        }
    }
}

@Composable
private fun BreakdownRow(label: String, amount: Double, currency: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${WalletFormatter.formatCrypto(amount)} $currency")
    }
}

@Composable
internal fun AddressCard(address: String) {
    Card(Modifier.fillMaxWidth()) {
        // There is no end padding and the bottom padding is smaller, leaving the trailing space to
        // CopyableAddress.
        Column(Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp)) {
            Text(stringResource(R.string.wallet_destination_address), fontWeight = FontWeight.SemiBold)
            CopyableAddress(address)
        }
    }
}

@Composable
internal fun TxidCard(txid: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.wallet_txid), fontWeight = FontWeight.SemiBold)
            // A monospace font keeps the hash characters evenly spaced.
            Text(txid, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun RejectionCard(reason: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        // Drawn on the theme's errorContainer so a refusal stands out from the other cards.
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.wallet_rejection_reason), fontWeight = FontWeight.SemiBold)
            Text(reason)
        }
    }
}
