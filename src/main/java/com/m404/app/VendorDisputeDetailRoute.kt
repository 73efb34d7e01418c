/*
 * Shows one vendor dispute, taking its id from the back stack entry's arguments and popping the
 * stack on back.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorDisputeDetailScreen

class VendorDisputeDetailRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Unlike the gallery route, a missing id does not skip the screen: it is passed on as an
        // empty string.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        VendorDisputeDetailScreen(disputeId = id, onBack = onBack)
    }
}
