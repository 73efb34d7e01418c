/*
 * Dismisses the referenced progress dialog; skips an empty reference.
 */
package com.m404.app.security

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

private fun dismissProgressDialog(progressDialog: Ref.ObjectRef<AlertDialog?>) {
    progressDialog.element?.dismiss()
}
