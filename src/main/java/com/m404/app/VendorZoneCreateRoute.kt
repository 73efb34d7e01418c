/*
 * Opens the zone form for a new zone, passing a null zone id and the "mode" argument from the back
 * stack entry.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorZoneFormScreen

class VendorZoneCreateRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Any mode string is passed through as it is, and only a missing argument falls back to
        // "standard".
        val mode = backStackEntry.arguments?.getString("mode") ?: "standard"
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // Back to a fresh zone list, dropping the old list entry and the form from the back stack
        val onSaved: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/zones") { popUpTo("vendor/zones") { inclusive = true } } } }

        // A null zoneId is what separates this route from the edit route, which passes an id into
        // the same form.
        VendorZoneFormScreen(
            zoneId = null,
            mode = mode,
            onBack = onBack,
            onSaved = onSaved
        )
    }
}
