/*
 * Shows the category form in create mode: categoryId is null. When the form reports a save, it
 * returns to a fresh category list rather than simply popping back.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminCategoryFormScreen

class AdminCategoryFormDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AdminCategoryFormScreen(
            categoryId = null,
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } },
            onSaved = remember(navCtrl) {
                {
                    // Navigating to the list with an inclusive popUpTo clears the old list entry
                    // and the form above it. The stack ends with one new list, and Back will not
                    // reopen the submitted form.
                    navCtrl.navigate("admin/categories") {
                        popUpTo("admin/categories") { inclusive = true }
                    }
                }
            }
        )
    }
}
