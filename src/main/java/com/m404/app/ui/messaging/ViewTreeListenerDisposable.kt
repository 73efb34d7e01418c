/*
 * Lets a DisposableEffect detach its global-layout listener: disposing the effect removes that
 * listener from the view's current ViewTreeObserver.
 */
package com.m404.app.ui.messaging

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class ViewTreeListenerDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
