/*
 * Shows the vendor zone list and turns create and edit requests into navigation to the zone form
 * paths.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorZoneListScreen

class VendorZoneListRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // Here mode travels as a path segment. For example, mode "standard" navigates to
        // vendor/zones/create/standard.
        val onCreate: (String) -> Unit = remember(navCtrl) { { mode -> navCtrl.navigate("vendor/zones/create/$mode") } }
        // For edits, mode is a query parameter instead. For example, id 7 with mode "standard"
        // gives vendor/zones/7/edit?mode=standard.
        val onEdit: (String, String) -> Unit = remember(navCtrl) { { id, mode -> navCtrl.navigate("vendor/zones/$id/edit?mode=$mode") } }
        VendorZoneListScreen(onBack = onBack, onCreateZone = onCreate, onEditZone = onEdit)
    }
}
