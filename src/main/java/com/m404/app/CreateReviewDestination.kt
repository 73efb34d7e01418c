/*
 * Shows the review form for the order and shop ids taken from the back stack entry's route
 * arguments. Back pops the stack. A submitted review writes a flag into the saved state of the
 * entry below this one, which is where the order detail screen reads it.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.reviews.CreateReviewScreen

class CreateReviewDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ backStackEntry ->
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return@content
        val shopId = backStackEntry.arguments?.getString("shopId") ?: return@content
        CreateReviewScreen(
            orderId = orderId,
            shopId = shopId,
            onBack = { navCtrl.popBackStack() },
            onReviewSubmitted = {
                // Let the previous screen know that a review was submitted
                navCtrl.previousBackStackEntry?.savedStateHandle?.set("review_submitted", true)
            }
        )
    }
}
