/*
 * Shows the deposit screen for the currency read from the navigation arguments, and its back
 * action pops this entry off the back stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.wallet.DepositScreen

internal class DepositRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // If the currency argument is absent, the function returns before composing anything, so
        // the destination stays blank.
        val currency = backStackEntry.arguments?.getString("currency") ?: return
        DepositScreen(
            currency = currency,
            onBack = { navCtrl.popBackStack() },
        )
    }
}
