package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.m404.app.security.PinManager

// ── Redirect unauthenticated users once Tor is connected ──
// Waits for the nav graph to be ready. When an account switch or a pending
// 2FA is active, skip the navigation so the login screen stays accessible.
// Also skipped while duress credentials or the duress 2FA flow are in use.

suspend fun navGraphRedirect(
    isAuthenticated: Boolean,
    navCtrl: NavHostController,
    navGraphReady: MutableState<Boolean>,
    maIsSwitching: State<Boolean>,
    maPending2fa: State<Boolean>,
    torState: State<TorManager.TorState>,
    duressCredentials: MutableState<PinManager.AutoLoginCredentials?>,
    isDuress2fa: MutableState<Boolean>,
) {
    // No navigation before the graph exists; the call does nothing until then.
    if (!navGraphReady.value) return
    // Leaves the login screen reachable during an account switch or pending 2FA.
    if (maIsSwitching.value || maPending2fa.value) return
    // A courier's screens stand on the courier's token, not on a user session.
    if (navCtrl.currentDestination?.route?.startsWith("livreur/") == true) return
    if (torState.value is TorManager.TorState.Connected && !isAuthenticated && duressCredentials.value == null && !isDuress2fa.value) {
        // First launch still pending → onboarding, otherwise → login
        val isFirstLaunch = MarketplaceApp.instance.onboardingManager.isFirstLaunchPending()
        val target = if (isFirstLaunch) "onboarding/first-launch" else "login"
        navCtrl.navigate(target) {
            // popUpTo(0) inclusive clears the whole back stack, so Back cannot reach an
            // authenticated screen.
            popUpTo(0) { inclusive = true }
        }
    }
}
