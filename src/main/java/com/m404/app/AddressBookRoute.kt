/*
 * Binds the address book screen to navigation: back pops the stack, and messaging a user opens the
 * new-message route with that user's id as a query parameter.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.messaging.AddressBookScreen

@Composable
internal fun AnimatedContentScope.AddressBookRoute(
    navCtrl: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    AddressBookScreen(
        onBack = { navCtrl.popBackStack() },
        onMessageUser = { userId ->
            navCtrl.navigate("messages/new?userId=$userId")
        }
    )
}
