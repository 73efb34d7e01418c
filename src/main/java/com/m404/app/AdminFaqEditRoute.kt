package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminFaqFormScreen

class AdminFaqEditRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Without an "itemId" argument the form is never drawn. Cancel just pops back. Save also
     * removes the old "admin/faq" entry, because popUpTo is inclusive.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // After saving, open a fresh FAQ list in place of the old one on the back stack
        backStackEntry.arguments?.getString("itemId")?.let { itemId ->
            AdminFaqFormScreen(itemId, { navCtrl.popBackStack() }, { navCtrl.navigate("admin/faq") { popUpTo("admin/faq") { inclusive = true } } })
        }
    }
}
