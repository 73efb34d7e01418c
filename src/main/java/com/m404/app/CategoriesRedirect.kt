package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Keyed on Unit, so the navigation fires once when this entry enters composition, not on every
 * recomposition.
 */
internal class CategoriesRedirect(private val navCtrl: NavHostController) {

    // Sends the user on to the products list and drops the categories entry from the back stack.
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = Unit.let {
        LaunchedEffect(Unit) { navCtrl.navigate("products") { popUpTo("categories") { inclusive = true } } }
    }
}
