package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminFaqFormScreen

class AdminFaqCreateRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A null id marks this form as a new item, while the edit route passes "itemId". Cancel
        // only pops back and leaves the list entry unchanged.
        AdminFaqFormScreen(
            null, { navCtrl.popBackStack() },
            // After saving, open a fresh FAQ list in place of the old one on the back stack
            { navCtrl.navigate("admin/faq") { popUpTo("admin/faq") { inclusive = true } } }
        )
    }
}
