/*
 * Hosts the duress two-factor screen in navigation. Both outcomes first set the activity's
 * duress2faActive flag to false, so the duress state ends whether the check passes or is
 * cancelled. Success then navigates to messages, and cancel navigates to login.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.auth.Duress2faScreen

class Duress2faComposable(private val activity: MainActivity, private val navCtrl: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, it: NavBackStackEntry) {
        Duress2faScreen(
            onSuccess = {
                activity.duress2faActive.value = false
                navCtrl.navigate("messages") { popUpTo(0) { inclusive = true } }
            },
            onCancel = {
                activity.duress2faActive.value = false
                navCtrl.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        )
    }
}
