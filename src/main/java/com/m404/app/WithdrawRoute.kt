/*
 * Shows the withdraw form for one currency. It connects a QR scanner, launched through the
 * activity, to the form's view model. When a withdrawal is created, the form is replaced by that
 * withdrawal's detail screen.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.wallet.WithdrawScreen
import com.m404.app.ui.wallet.WithdrawViewModel

internal class WithdrawRoute(
    private val navCtrl: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val currency = backStackEntry.arguments?.getString("currency") ?: return
        // The same instance is passed to the screen and used in the scanner callback, so scanned
        // values reach the state the screen reads.
        val withdrawViewModel: WithdrawViewModel = viewModel()
        // A null scanner result is dropped, and only a non-null result is forwarded to
        // onQrScanned.
        WithdrawScreen(
            currency = currency,
            onBack = { navCtrl.popBackStack() },
            onScan = { activity.launchQrScanner { result -> result?.let(withdrawViewModel::onQrScanned) } },
            onWithdrawal = { id ->
                navCtrl.navigate("wallet/$currency/withdrawal/$id") {
                    // Popping the withdraw entry inclusively means back from the detail screen
                    // goes to the entry below the form, not to the submitted form.
                    popUpTo("wallet/$currency/withdraw") { inclusive = true }
                }
            },
            viewModel = withdrawViewModel,
        )
    }
}
