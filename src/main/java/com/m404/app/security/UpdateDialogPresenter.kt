/*
 * Passes the given update info unchanged to the manager's showUpdateDialog.
 */
package com.m404.app.security

internal fun UpdateManager.showUpdateDialogOnMain(updateInfo: UpdateManager.UpdateInfo) {
    showUpdateDialog(updateInfo)
}
