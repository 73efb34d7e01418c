package com.m404.app

import androidx.navigation.NavHostController

import com.m404.app.data.api.LivreurApi

/**
 * Logout the livreur : call the logout endpoint, then wipe local state.
 * The HTTP call is best-effort: even if it fails we clear local storage
 * so the user never stays "logged in" on the device.
 */
internal suspend fun logoutLivreur(navCtrl: NavHostController) {
    val api = LivreurApi(
        MarketplaceApp.getInstance().httpClient
    )
    try {
        api.logout()
    } catch (_: Exception) {
        // Swallow network / auth errors : the local wipe + redirect to
        // login happens regardless.
    }
    val livreurPrefs = MarketplaceApp.getInstance()
        .getSharedPreferences("livreur", android.content.Context.MODE_PRIVATE)
    // apply() clears the in-memory preferences at once and writes to disk in the background.
    livreurPrefs.edit().clear().apply()
    navCtrl.navigate("login") {
        // Inclusive popUpTo(0) empties the whole back stack, so Back from login reaches no livreur
        // screen.
        popUpTo(0) { inclusive = true }
    }
}
