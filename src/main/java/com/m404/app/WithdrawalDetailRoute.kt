/*
 * Shows one withdrawal's detail screen, identified by the currency and id navigation arguments,
 * and its back action pops this entry.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.wallet.WithdrawalDetailScreen

internal class WithdrawalDetailRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Both arguments are required; if either is missing, the route composes nothing instead of
        // a partial screen.
        val currency = backStackEntry.arguments?.getString("currency") ?: return
        val id = backStackEntry.arguments?.getString("id") ?: return
        WithdrawalDetailScreen(
            currency = currency,
            withdrawalId = id,
            onBack = { navCtrl.popBackStack() },
        )
    }
}
