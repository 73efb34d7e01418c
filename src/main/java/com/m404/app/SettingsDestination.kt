/*
 * Hosts the settings screen, linking it to three settings routes and backing its update actions
 * with a view model plus the activity's update manager.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.settings.SettingsScreen
import com.m404.app.ui.settings.SettingsViewModel

class SettingsDestination(
    private val navCtrl: NavHostController,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Obtained from the current ViewModelStoreOwner, so recomposition reuses the same instance
        // rather than creating a new one.
        val model = viewModel<SettingsViewModel>()

        // The same model receives the update calls and is passed in as viewModel, so the actions
        // and the screen work on one instance.
        SettingsScreen(
            onNavigateBack = { navCtrl.popBackStack() },
            onNavigateToTwoFactor = {
                navCtrl.navigate("settings/2fa")
            },
            onNavigateToNotifications = {
                navCtrl.navigate("settings/notifications")
            },
            onNavigateToMessaging = {
                navCtrl.navigate("settings/messaging")
            },
            onCheckUpdate = { model.checkForUpdate(activity.updateManager) },
            onDownload = { model.downloadUpdate(activity.updateManager, it) },
            viewModel = model
        )
    }
}
