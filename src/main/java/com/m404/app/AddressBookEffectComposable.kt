/*
 * Acts as a route body that draws nothing itself and only triggers a navigation side effect from
 * the held controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AddressBookEffectComposable(
    val navCtrl: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Redirects once to the address book, removing "contacts" from the back stack.
        LaunchedEffect(Unit) {
            // The Unit key stops recomposition from restarting the effect, and inclusive = true
            // pops the "contacts" entry as well as everything above it.
            navCtrl.navigate("address-book") { popUpTo("contacts") { inclusive = true } }
        }
    }
}
