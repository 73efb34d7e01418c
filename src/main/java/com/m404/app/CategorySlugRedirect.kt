package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CategorySlugRedirect(private val navCtrl: NavHostController) {

    // Sends the user on to the products list and drops the category entry from the back stack.
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = Unit.let {
        // Keyed on Unit, so it navigates once per entry; the popUpTo target is the route pattern
        // as written, with {slug}.
        LaunchedEffect(Unit) { navCtrl.navigate("products") { popUpTo("category/{slug}") { inclusive = true } } }
    }
}
