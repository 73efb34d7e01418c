/*
 * Dismisses the referenced progress dialog, if any, then passes the APK file to installApk.
 */
package com.m404.app.security

import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlin.jvm.internal.Ref

internal fun UpdateManager.dismissProgressAndInstall(
    progressDialog: Ref.ObjectRef<AlertDialog?>,
    apkFile: File
) {
    progressDialog.element?.dismiss()
    installApk(apkFile)
}
