/*
 * Hosts the admin chat-room list as a navigation destination, and its back action pops the current
 * entry off the controller's stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminChatRoomsScreen

class AdminChatRoomsComposable(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AdminChatRoomsScreen(
            onBackClick = { navCtrl.popBackStack() }
        )
    }
}
