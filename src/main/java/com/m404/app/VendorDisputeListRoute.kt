/*
 * Lists vendor disputes and turns opening one into navigation to that dispute's detail path.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorDisputeListScreen

class VendorDisputeListRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // Each call pushes a new entry. For example, id 42 navigates to vendor/disputes/42. The
        // lambda is remembered against navCtrl, so it stays stable until the controller changes.
        val onOpenDispute: (String) -> Unit = remember(navCtrl) { { id -> navCtrl.navigate("vendor/disputes/$id") } }
        VendorDisputeListScreen(onBack = onBack, onOpenDispute = onOpenDispute)
    }
}
