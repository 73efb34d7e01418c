/*
 * Hosts the admin category list as a navigation destination. It turns the screen's back, create
 * and edit callbacks into calls on the shared NavHostController, so each action either pops the
 * stack or pushes a category route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminCategoriesScreen

class AdminCategoriesDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each lambda is remembered with navCtrl as its key. The screen gets the same instances
        // across recompositions and only gets new ones when the controller changes. The edit route
        // embeds the category id in its path.
        AdminCategoriesScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } },
            onCreate = remember(navCtrl) { { navCtrl.navigate("admin/categories/create") } },
            onEdit = remember(navCtrl) { { id -> navCtrl.navigate("admin/categories/$id/edit") } }
        )
    }
}
