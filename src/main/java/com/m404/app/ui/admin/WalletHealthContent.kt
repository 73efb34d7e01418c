/*
 * Passes only the content state's walletHealth to WalletHealthPanel and does not read state.data.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminDashboardViewModel.UiState

@Composable
internal fun WalletHealthContent(state: UiState.Content) {
    WalletHealthPanel(health = state.walletHealth)
}
