/*
 * Suspends while the activity's updateManager checks for an app update.
 */
package com.m404.app

suspend fun MainActivity.checkForUpdates() {
    updateManager.checkForUpdate()
}
