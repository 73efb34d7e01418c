/*
 * Hosts the withdraw form for one currency. It loads data for that currency, collects the view
 * model's state, and hands each state to WithdrawScreenAnimatedContent. That content is built from
 * the padding, view model, currency and scan callback, then invoked with the AnimatedContent scope
 * and the current state. When a Content state carries a submitted withdrawal id, navigation to it
 * is triggered through onWithdrawal. The smaller composables below draw pieces of the form from a
 * WithdrawInfoResponse or a Content state.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.shared.model.WithdrawInfoResponse

/**
 * The withdraw form: amount (with the fee estimate), address and 2FA code; once the server accepts
 * the withdrawal, its detail opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawScreen(
    currency: String,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onWithdrawal: (String) -> Unit,
    viewModel: WithdrawViewModel = viewModel(),
) {
    // Keyed on currency, so opening the screen for another currency reloads while the same one
    // does not.
    LaunchedEffect(currency) { viewModel.load(currency) }
    val state by viewModel.state.collectAsState()
    // This is null for any non-Content state and for Content that has not been submitted yet.
    val submittedId = (state as? WithdrawViewModel.UiState.Content)?.submittedWithdrawalId
    // Keyed on the id, so onWithdrawal fires once per distinct id. For example, going from null to
    // "w1" fires once, and later recompositions with "w1" do not fire again.
    LaunchedEffect(submittedId) { if (submittedId != null) onWithdrawal(submittedId) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.wallet_withdraw_title, currency.uppercase())) },
                navigationIcon = { IconButton(onClick = onBack) { WalletBackIcon() } },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "withdraw") { current ->
            WithdrawScreenAnimatedContent(padding, viewModel, currency, onScan)(this, current)
        }
    }
}

/**
 * Shows the available balance, its EUR value and the minimum withdrawal, all taken from the same
 * info response.
 */
@Composable
internal fun WithdrawInfoContent(info: WithdrawInfoResponse) {
    Column(Modifier.padding(16.dp)) {
        Text(
            stringResource(R.string.wallet_available_balance, WalletFormatter.formatCrypto(info.balance), info.currency),
            fontWeight = FontWeight.SemiBold,
        )
        Text("${WalletFormatter.formatEur(info.balanceEur)} €", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(
            stringResource(R.string.wallet_withdraw_min, WalletFormatter.formatCrypto(info.minWithdrawal), info.currency),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        )
    }
}

/**
 * Labels the amount field with the currency code from the info response.
 */
@Composable
internal fun AmountLabel(info: WithdrawInfoResponse) {
    Text(stringResource(R.string.wallet_withdraw_amount, info.currency))
}

/**
 * Contains only the scan button, which calls onScanQr. The icon carries a content description for
 * accessibility.
 */
@Composable
internal fun AddressPlaceholder(onScanQr: () -> Unit) {
    IconButton(onClick = onScanQr) {
        Icon(Icons.Default.QrCodeScanner, contentDescription = stringResource(R.string.wallet_scan_qr))
    }
}

/** Where the 2FA code goes: up to the threshold a withdrawal leaves at once, above it an admin reviews it. */
@Composable
internal fun TotpHint(info: WithdrawInfoResponse) {
    Column(Modifier.padding(12.dp)) {
        // Formatted once and used in both lines, so the auto and manual hints always quote the
        // same figure.
        val threshold = WalletFormatter.formatEur(info.autoThresholdEur)
        Text(stringResource(R.string.wallet_withdraw_auto_below, threshold), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(stringResource(R.string.wallet_withdraw_manual_above, threshold), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable
internal fun WithdrawScreenSubmitSuccessContent(targetState: WithdrawViewModel.UiState.Content) {
    // orEmpty turns a missing success message into an empty text. The fixed green color does not
    // follow the theme.
    Text(targetState.submitSuccess.orEmpty(), Modifier.padding(12.dp), color = Color(0xFF10B981), fontSize = 14.sp)
}

@Composable
internal fun WithdrawScreenSubmitButtonContent(targetState: WithdrawViewModel.UiState.Content) {
    // While submitting, a small spinner replaces the confirm label. It uses the theme's onPrimary
    // color.
    if (targetState.isSubmitting) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
    } else {
        Text(stringResource(R.string.wallet_withdraw_confirm))
    }
}
