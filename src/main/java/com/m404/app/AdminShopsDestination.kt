/*
 * Renders the admin shop list as a navigation destination. Tapping a shop navigates to that shop's
 * detail route, and the back action pops the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminShopsScreen

internal class AdminShopsDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }
        // The id goes into the route unchanged, so id "42" gives "admin/shops/42". The lambda is
        // remembered per navCtrl, so the screen receives a stable callback across recompositions.
        val onShopClick: (String) -> Unit = remember(navCtrl) {
            { shopId: String ->
                navCtrl.navigate("admin/shops/$shopId")
            }
        }

        AdminShopsScreen(
            onBack = onBack,
            onShopClick = onShopClick
        )
    }
}
