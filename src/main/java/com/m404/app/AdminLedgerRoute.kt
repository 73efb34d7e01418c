/*
 * Shows the admin ledger screen, with its back callback popping this entry off the navigation
 * stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminLedgerScreen

class AdminLedgerRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Nothing is read from the back stack entry, so this route needs no arguments.
        AdminLedgerScreen { navCtrl.popBackStack() }
    }
}
