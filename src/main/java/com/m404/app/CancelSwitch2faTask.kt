/*
 * Suspends while AccountManager cancels the pending two-factor account switch.
 */
package com.m404.app

import com.m404.app.security.AccountManager

suspend fun cancelSwitch2faTask() {
    AccountManager.cancelSwitch2fa()
}
