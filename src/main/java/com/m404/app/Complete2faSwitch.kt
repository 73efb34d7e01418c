/*
 * Finishes an account switch that was waiting on a two-factor code, using the account id, username
 * and password held in the pending TwoFaState. On success it closes the prompt and the switcher,
 * then lands on a screen chosen by role. On failure it keeps the prompt with an error so the user
 * can retry.
 */
package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.m404.app.security.AccountManager
import com.m404.app.ui.sidebar.TwoFaState

suspend fun complete2faSwitch(
    state: TwoFaState,
    code: String,
    activity: MainActivity,
    navCtrl: NavHostController,
    ma2faState: MutableState<TwoFaState?>,
    showAccountSwitcher: MutableState<Boolean>,
    hasRedirectedAfterLogin: MutableState<Boolean>
) {
    // Suspends until the account manager checks the code, so this must run inside a coroutine.
    val result = AccountManager.complete2faSwitch(state.accountId, code, state.username, state.password)
    when (result) {
        is AccountManager.SwitchResult.Success -> {
            ma2faState.value = null
            showAccountSwitcher.value = false
            activity.pageLoaded.value = false
            // Set to true because this function already performs the post-login redirect below.
            hasRedirectedAfterLogin.value = true
            val uiConfig = MarketplaceApp.instance.uiConfigManager.config.value
            // Landing screen depends on the role of the newly active account
            val target = when (uiConfig?.user?.role) {
                "grossiste" -> "grossiste"
                "client"    -> "messages"
                "vendor"    -> "vendor"
                "admin"     -> "admin"
                else        -> "home"
            }
            // popUpTo(0) with inclusive empties the whole back stack, so Back cannot return to
            // screens of the previous account.
            navCtrl.navigate(target) { popUpTo(0) { inclusive = true } }
        }
        is AccountManager.SwitchResult.Failed -> {
            // The same account and credentials are kept for another attempt, with the loading flag
            // cleared and the manager's reason shown.
            ma2faState.value = state.copy(isLoading = false, error = result.reason)
        }
        else -> {
            // Any other result, such as a repeated Requires2fa, is reported as an invalid code.
            ma2faState.value = state.copy(isLoading = false, error = "Code invalide")
        }
    }
}
