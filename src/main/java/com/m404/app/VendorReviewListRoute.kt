/*
 * Shows the vendor review list with only a back action, which pops the current entry off the
 * navigation stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorReviewListScreen

class VendorReviewListRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered against navCtrl, so the screen gets the same callback across recompositions.
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        VendorReviewListScreen(onBack = onBack)
    }
}
