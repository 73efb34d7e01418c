/*
 * Builds the wallet screen. On entering composition it asks the view model to load, then collects
 * the view model's state. Each state is handed to WalletOverviewAnimatedContent inside a scaffold
 * whose top bar holds a back button. WalletContentPane draws the Content state as a total card
 * followed by one card per wallet entry. Taps pass the currency code unchanged to the navigation
 * callbacks, so the screen keeps no state of its own.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R

/** The wallet: the total in EUR and, per currency, its balance with deposit and withdraw. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletOverviewScreen(
    onBack: () -> Unit,
    onOpenCurrency: (String) -> Unit,
    onDeposit: (String) -> Unit,
    onWithdraw: (String) -> Unit,
    viewModel: WalletOverviewViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once per entry into composition and not on each recomposition.
    // Leaving the screen and coming back calls it again.
    LaunchedEffect(Unit) { viewModel.load() }
    // Each emission of the state flow recomposes the screen. Because AnimatedContent keys on the
    // state's class, it animates only when the kind of state changes. Two Content states in a row
    // swap without a transition.
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.wallet_title)) },
                navigationIcon = { IconButton(onClick = onBack) { WalletBackIcon() } },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "wallet") { current ->
            WalletOverviewAnimatedContent(current, padding, viewModel, onOpenCurrency, onDeposit, onWithdraw)
        }
    }
}

/**
 * Draws a loaded overview as a lazy list. Navigation and actions go out only through the three
 * callbacks, each given the currency code of the card that was tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WalletContentPane(
    state: WalletOverviewViewModel.UiState.Content,
    onCurrencyDetail: (String) -> Unit,
    onDeposit: (String) -> Unit,
    onWithdraw: (String) -> Unit,
) {
    // Read once here, so the total card and every currency card use the same snapshot of the
    // overview.
    val overview = state.overview
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The total card is an unkeyed first item. It always sits above the currency cards.
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.wallet_total_balance), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    Text("${WalletFormatter.formatEur(overview.totalEur)} €", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The map's entries are copied to a list because items needs a List. Keys are the currency
        // codes, which are unique as map keys, so each card keeps its identity when entries are
        // added or removed. Each entry is destructured into the code and its wallet.
        items(overview.wallets.entries.toList(), key = { it.key }) { (currency, wallet) ->
            Card(
                onClick = { onCurrencyDetail(currency) },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = currencyColor(currency).copy(alpha = 0.1f)),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(currency, color = currencyColor(currency), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.wallet_available_balance, WalletFormatter.formatCrypto(wallet.balance), currency))
                    // The pending line appears only for a strictly positive amount. A zero or
                    // negative pending value hides it.
                    if (wallet.pending > 0) {
                        Text(
                            stringResource(R.string.wallet_pending, WalletFormatter.formatCrypto(wallet.pending), currency),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                        )
                    }
                    Text("${WalletFormatter.formatEur(wallet.balanceEur)} €", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onDeposit(currency) }) { Text(stringResource(R.string.wallet_deposit)) }
                        // Withdraw is enabled or disabled for every currency at once by the
                        // overview-wide canWithdraw flag. Deposit has no such check.
                        OutlinedButton(onClick = { onWithdraw(currency) }, enabled = overview.canWithdraw) {
                            Text(stringResource(R.string.wallet_withdraw))
                        }
                    }
                }
            }
        }
    }
}
