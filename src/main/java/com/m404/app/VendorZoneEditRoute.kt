/*
 * Opens the shared zone form for an existing zone, reading its id and mode from the entry's
 * arguments, and returns to a rebuilt zone list after saving.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorZoneFormScreen

class VendorZoneEditRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing id becomes an empty string, so this route never passes null to the form the
        // way the create route does.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        // The list route sends mode as a ?mode= query parameter, and it defaults to "standard"
        // when absent.
        val mode = backStackEntry.arguments?.getString("mode") ?: "standard"
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // Back to a fresh zone list, dropping the old list entry and the form from the back stack
        val onSaved: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/zones") { popUpTo("vendor/zones") { inclusive = true } } } }

        VendorZoneFormScreen(
            zoneId = id,
            mode = mode,
            onBack = onBack,
            onSaved = onSaved
        )
    }
}
