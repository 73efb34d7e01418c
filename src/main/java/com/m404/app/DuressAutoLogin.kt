/*
 * Logs in once with the stored duress credentials after Tor connects and the nav graph is ready,
 * then sends the user to the matching screen. User credentials need a CSRF token before login. If
 * 2FA is required, the duress 2FA screen opens; otherwise the session managers start and
 * "messages" opens. Courier credentials log in through LivreurApi and store the token in the
 * "livreur" preferences. Each navigation clears the whole back stack, and each finished attempt
 * sets pendingDuressCredentials to null.
 */
package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.m404.app.data.api.LivreurApi
import com.m404.app.security.PinManager
import com.m404.shared.api.AuthApi

// ── Duress auto-login: log in with the stored duress credentials via Tor ──

internal suspend fun MainActivity.duressAutoLogin(
    nav: NavHostController,
    duressCredentials: MutableState<PinManager.AutoLoginCredentials?>,
    torState: State<TorManager.TorState>,
    navGraphReady: MutableState<Boolean>,
) {
    // Null credentials mean no duress login is pending, so the function does nothing.
    val creds = duressCredentials.value ?: return
    // Wait for Tor AND the nav graph to be ready.
    if (torState.value !is TorManager.TorState.Connected) return
    // These early returns leave the pending credentials in place, so a later call can still use
    // them.
    if (!navGraphReady.value) return
    when (creds) {
        is PinManager.AutoLoginCredentials.UserCredentials -> {
            val authApi = AuthApi(MarketplaceApp.instance.httpClient)

            // First: fetch CSRF token
            val csrfResult = authApi.fetchCsrfToken()
            // If the CSRF fetch fails, the pending credentials are dropped and the function
            // returns without navigating.
            if (csrfResult.isFailure) {
                pendingDuressCredentials.value = null
                return
            }

            // Second: login with the duress credentials
            val loginResult = authApi.login(creds.username, creds.password)
            if (loginResult.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was just checked.
                val response = loginResult.getOrThrow()
                // Clear the pending creds now that they've been consumed
                pendingDuressCredentials.value = null

                // duress2faActive is set before navigating; navGraphRedirect checks it and so does
                // not send the user back to login.
                if (response.requires2fa) {
                    // 2FA required — navigate to the duress 2FA screen
                    duress2faActive.value = true
                    nav.navigate("duress_2fa") {
                        // popUpTo(0) with inclusive removes every back stack entry, so Back cannot
                        // return to the earlier screens.
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    // No 2FA: start the authenticated session
                    MarketplaceApp.instance.uiConfigManager.markAuthenticated()
                    MarketplaceApp.instance.uiConfigManager.initialize()
                    MarketplaceApp.instance.helpManager.initialize()
                    MarketplaceApp.instance.uiConfigManager.startPeriodicRefresh()
                    MarketplaceApp.instance.pushNotificationManager.initialize()
                    nav.navigate("messages") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }

            // Login failed — clear the pending creds and show the unavailable screen.
            if (loginResult.exceptionOrNull() != null) {
                pendingDuressCredentials.value = null
                nav.navigate("service_unavailable") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        is PinManager.AutoLoginCredentials.LivreurCredentials -> {
            val livreurApi = LivreurApi(MarketplaceApp.instance.httpClient)
            val result = livreurApi.login(creds.shopSlug, creds.username, creds.password)
            if (result.isSuccess) {
                val response = result.getOrThrow()
                pendingDuressCredentials.value = null
                // A response counts only if success is true and a token is present; any other
                // response leads to the unavailable screen.
                if (response.success && response.token != null) {
                    // Store livreur auth
                    MarketplaceApp.instance.getSharedPreferences("livreur", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putString("token", response.token)
                        .putString("display_name", response.livreur?.displayName)
                        .putString("livreur_id", response.livreur?.id)
                        .apply()
                    nav.navigate("livreur/dashboard") {
                        popUpTo(0) { inclusive = true }
                    }
                } else {
                    nav.navigate("service_unavailable") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
            // As in the user branch, this runs only for a failed request, not for a rejected
            // response.
            if (result.exceptionOrNull() != null) {
                pendingDuressCredentials.value = null
                nav.navigate("service_unavailable") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }
}
