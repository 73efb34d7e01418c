/*
 * Maps intent-named actions onto View haptic constants: click and confirm both use CONTEXT_CLICK,
 * while long press and destructive both use LONG_PRESS.
 */
package com.m404.app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Each call forwards to View.performHapticFeedback and ignores its result.
 */
class HapticFeedbackHelper(private val view: View) {

    fun performClick() {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }

    fun performLongPress() {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    fun performDestructive() {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    fun performConfirm() {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }
}
