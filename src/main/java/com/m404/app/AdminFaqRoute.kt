/*
 * Shows the admin FAQ list and turns its callbacks into navigation: back pops the stack, create
 * opens the create form, and edit opens the form for one item.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminFaqScreen

class AdminFaqRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The item id goes into the path as given; for example, id 7 gives admin/faq/edit/7.
        AdminFaqScreen({ navCtrl.popBackStack() }, { navCtrl.navigate("admin/faq/create") }, { id ->
            navCtrl.navigate("admin/faq/edit/$id")
        })
    }
}
