/*
 * Hosts the wallet overview and turns its per-currency actions into navigation routes.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.wallet.WalletOverviewScreen

class WalletOverviewComposable(private val navCtrl: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Each callback puts the currency value into the route, so detail, deposit and withdraw
        // all share the wallet/{currency} prefix. For example, deposit for BTC opens
        // wallet/BTC/deposit.
        WalletOverviewScreen(
            onBack = { navCtrl.popBackStack() },
            onOpenCurrency = { currency -> navCtrl.navigate("wallet/$currency") },
            onDeposit = { currency -> navCtrl.navigate("wallet/$currency/deposit") },
            onWithdraw = { currency -> navCtrl.navigate("wallet/$currency/withdraw") }
        )
    }
}
