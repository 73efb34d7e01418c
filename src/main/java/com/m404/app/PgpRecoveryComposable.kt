/*
 * Hosts the PGP recovery screen: back pops it, and success sends the user to login.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.auth.PgpRecoveryScreen

class PgpRecoveryComposable(private val navCtrl: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PgpRecoveryScreen(
            onBack = { navCtrl.popBackStack() },
            onSuccess = {
                navCtrl.navigate("login") {
                    // Here inclusive is false, unlike the duress flow, so the entry matched by
                    // popUpTo(0) is kept below login.
                    popUpTo(0) { inclusive = false }
                }
            }
        )
    }
}
