/*
 * Shows reported reviews to admins. Its only navigation action is Back, which pops this entry off
 * the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminReviewReportsScreen

class AdminReviewReportsDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The back lambda is remembered per controller, so recompositions hand the screen the same
        // callback instance.
        AdminReviewReportsScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } }
        )
    }
}
