/*
 * Adds a "vendor/reviews" help action to a row; its callback sets the caller-owned state flag to
 * true.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

@Composable
internal fun RowScope.VendorReviewsHelpAction(state: MutableState<Boolean>) {
    HelpAction("vendor/reviews", { state.value = true })
}
