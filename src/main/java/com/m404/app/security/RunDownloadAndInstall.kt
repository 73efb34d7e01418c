/*
 * Public entry point that passes updateInfo to downloadAndInstall.
 */
package com.m404.app.security

suspend fun UpdateManager.runDownloadAndInstall(updateInfo: UpdateManager.UpdateInfo) {
    downloadAndInstall(updateInfo)
}
