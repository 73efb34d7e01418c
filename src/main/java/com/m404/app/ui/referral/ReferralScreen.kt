/*
 * Shows the user's referral data from ReferralViewModel, loaded once on entry. Depending on the
 * state it draws a spinner, an error view whose retry calls refresh, or a scrolling list. The list
 * runs from the code with a copy button, through the invitee counts and the total and monthly
 * earnings per currency, to the earnings history. A load-more button follows while pages remain,
 * and a fixed how-it-works section comes last.
 */
package com.m404.app.ui.referral

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SectionTitle

/** The user's referral code, invitee counts, earnings and their paged history. */
@Composable
fun ReferralScreen(
    onBack: () -> Unit,
    model: ReferralViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { model.load() }
    val state by model.state.collectAsState()
    // Read here in composition so the copy button's click handler can use it later, outside
    // composition.
    val clipboard = LocalClipboardManager.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.referral_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        when (val s = state) {
            is ReferralViewModel.UiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is ReferralViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = model::refresh, modifier = Modifier.padding(padding))
            is ReferralViewModel.UiState.Content -> {
                // The earnings history and its pagination come from the same data object as the
                // counts and totals.
                val data = s.data
                // Pagination may be null, and then no load-more button is shown.
                val pagination = data.earningsHistoryPagination
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        SectionTitle(stringResource(R.string.referral_your_code))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(data.code, style = MaterialTheme.typography.headlineSmall, fontFamily = FontFamily.Monospace)
                            // Copies the code, exactly as displayed, to the system clipboard as
                            // plain text.
                            TextButton(onClick = { clipboard.setText(AnnotatedString(data.code)) }) {
                                Text(stringResource(R.string.copy))
                            }
                        }
                    }
                    item {
                        SectionTitle(stringResource(R.string.referral_referees))
                        // The referees label serves both as the section title and as the prefix of
                        // the total line.
                        Text("${stringResource(R.string.referral_referees)}: ${data.totalReferrals}")
                        Text("${stringResource(R.string.referral_qualified)}: ${data.qualifiedReferrals}")
                        Text("${stringResource(R.string.referral_active)}: ${data.activeReferrals}")
                    }
                    item {
                        SectionTitle(stringResource(R.string.referral_total_earnings))
                        // One line per currency, amount first and currency second; an empty
                        // collection leaves only the title.
                        data.totalEarnings.forEach { (currency, amount) -> Text("$amount $currency") }
                        SectionTitle(stringResource(R.string.referral_monthly_earnings))
                        data.monthlyEarnings.forEach { (currency, amount) -> Text("$amount $currency") }
                    }
                    item { SectionTitle(stringResource(R.string.referral_earnings_history)) }
                    // History rows are keyed by entry id, so ids must be unique across all loaded
                    // pages; the date is shown as the string received.
                    items(data.earningsHistory, key = { it.id }) { entry ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text(entry.referredUsername, style = MaterialTheme.typography.bodyLarge)
                                Text(entry.date, style = MaterialTheme.typography.bodySmall)
                            }
                            Text("${entry.amount} ${entry.currency}")
                        }
                    }
                    // The button appears only while the current page is before the last: page 2 of
                    // 3 shows it, page 3 of 3 hides it.
                    if (pagination != null && pagination.currentPage < pagination.lastPage) {
                        item {
                            // Disabled while a further page is loading, so taps during a load do
                            // nothing.
                            OutlinedButton(onClick = model::loadMore, enabled = !s.isLoadingMore) {
                                Text(stringResource(R.string.load_more))
                            }
                        }
                    }
                    // The how-it-works steps come last, below every loaded history entry and the
                    // load-more button.
                    item {
                        SectionTitle(stringResource(R.string.referral_how_it_works))
                        Text(stringResource(R.string.referral_step_1))
                        Text(stringResource(R.string.referral_step_2))
                        Text(stringResource(R.string.referral_step_3))
                    }
                }
            }
        }
    }
}
