/*
 * Shows the admin ledger audit screen, whose one callback, back, pops this entry off the
 * navigation stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminLedgerAuditScreen

class AdminLedgerAuditRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The trailing lambda is the back action, and no arguments are read from the entry.
        AdminLedgerAuditScreen { navCtrl.popBackStack() }
    }
}
