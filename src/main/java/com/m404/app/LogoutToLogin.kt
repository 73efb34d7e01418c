/*
 * Signs out to a fresh login: the account manager snapshots the session, then the page-loaded and
 * redirect flags are reset and the app navigates to "login" with the stack cleared.
 */
package com.m404.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.m404.app.security.AccountManager

suspend fun logoutToLogin(
    activity: MainActivity,
    navCtrl: NavHostController,
    hasRedirectedAfterLogin: MutableState<Boolean>
) {
    AccountManager.snapshotAndPrepareForNewLogin(activity)
    activity.pageLoaded.value = false
    hasRedirectedAfterLogin.value = false
    navCtrl.navigate("login") { popUpTo(0) { inclusive = true } }
}
