/*
 * Shows the admin wallets screen and maps its callbacks to back, a per-currency withdraw route and
 * the wallet audit route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminWalletsScreen

class AdminWalletsRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The currency becomes a path segment of the shared wallet withdraw route; for example,
        // BTC gives wallet/BTC/withdraw.
        AdminWalletsScreen({ navCtrl.popBackStack() }, { currency -> navCtrl.navigate("wallet/$currency/withdraw") }, { navCtrl.navigate("admin/wallets/audit") })
    }
}
