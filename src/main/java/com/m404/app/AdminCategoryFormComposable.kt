/*
 * Shows the category edit form for a route whose "id" argument parses as an integer. Cancelling
 * pops back one entry, and saving reopens the category list as a fresh entry.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminCategoryFormScreen

class AdminCategoryFormComposable(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If "id" is missing or not a number (for example "abc"), the function returns early and
        // nothing is drawn for this entry.
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: return

        AdminCategoryFormScreen(
            categoryId = id,
            onBackClick = { navCtrl.popBackStack() },
            onSaved = { navCtrl.navigate("admin/categories") { popUpTo("admin/categories") { inclusive = true } } }
        )
    }
}
