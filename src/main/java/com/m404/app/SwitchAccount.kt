/*
 * Switches to a saved account and clears any pending two-factor prompt first. On success it closes
 * the switcher and lands on a role-based screen with the back stack wiped. If a code is needed, it
 * opens the prompt with the returned credentials, which complete2faSwitch later uses. A failure
 * shows its reason as a long toast.
 */
package com.m404.app

import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.m404.app.security.AccountManager
import com.m404.app.ui.sidebar.TwoFaState

suspend fun switchAccount(
    accountId: String,
    activity: MainActivity,
    navCtrl: NavHostController,
    ma2faState: MutableState<TwoFaState?>,
    showAccountSwitcher: MutableState<Boolean>,
    hasRedirectedAfterLogin: MutableState<Boolean>
) {
    // Clearing first stops a stale prompt for another account from staying visible while this
    // switch runs.
    ma2faState.value = null
    val result = AccountManager.switchToAccount(accountId, activity)
    when (result) {
        is AccountManager.SwitchResult.Success -> {
            showAccountSwitcher.value = false
            activity.pageLoaded.value = false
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
            navCtrl.navigate(target) { popUpTo(0) { inclusive = true } }
        }
        is AccountManager.SwitchResult.Requires2fa -> {
            // The returned username and password are stored with the account id so
            // complete2faSwitch can finish the login once a code is entered.
            ma2faState.value = TwoFaState(
                accountId = accountId,
                username  = result.username,
                password  = result.password
            )
        }
        is AccountManager.SwitchResult.Failed -> {
            // The switcher stays open and navigation is untouched, so the user can try again or
            // pick another account.
            Toast.makeText(activity, result.reason, Toast.LENGTH_LONG).show()
        }
    }
}
