/*
 * Renders the admin user list as a navigation destination. Selecting a user navigates to that
 * user's detail route, and the back action pops the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminUsersScreen

internal class AdminUsersDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }
        // The raw user id is inserted into the route, so "u7" becomes "admin/users/u7". The lambda
        // is remembered per navCtrl so it stays stable across recompositions.
        val onUserClick: (String) -> Unit = remember(navCtrl) {
            { userId: String ->
                navCtrl.navigate("admin/users/$userId")
            }
        }
        
        AdminUsersScreen(
            onBack = onBack,
            onUserClick = onUserClick
        )
    }
}
