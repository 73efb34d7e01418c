/*
 * A disposal result that stops the view model's wallet health polling when its effect leaves
 * composition.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.DisposableEffectResult

class WalletHealthDisposable(private val viewModel: AdminDashboardViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopWalletHealthPolling()
    }
}
