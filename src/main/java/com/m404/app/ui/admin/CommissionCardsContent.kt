/*
 * Feeds the commission cards from the content state: its per-currency commissions, myLabel and
 * myShare.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState

@Composable
internal fun CommissionCardsContent(state: UiState.Content) {
    CommissionCards(state.data.commissionsByCurrency, state.data.myLabel, state.data.myShare)
}
