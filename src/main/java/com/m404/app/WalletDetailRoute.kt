/*
 * Shows one currency's wallet and turns its deposit, withdraw and withdrawal-detail actions into
 * route strings under wallet/{currency}, pushing each as a new entry on the back stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.wallet.WalletDetailScreen

internal class WalletDetailRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Without a currency argument, nothing is composed.
        val currency = backStackEntry.arguments?.getString("currency") ?: return
        // The callbacks build routes from the currency the screen passes back, not the captured
        // one; for example, cur "BTC" and id "7" navigate to wallet/BTC/withdrawal/7.
        WalletDetailScreen(
            currency = currency,
            onBack = { navCtrl.popBackStack() },
            onDeposit = { cur -> navCtrl.navigate("wallet/$cur/deposit") },
            onWithdraw = { cur -> navCtrl.navigate("wallet/$cur/withdraw") },
            onWithdrawal = { cur, id -> navCtrl.navigate("wallet/$cur/withdrawal/$id") },
        )
    }
}
