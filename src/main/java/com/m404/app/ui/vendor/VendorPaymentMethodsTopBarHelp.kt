/*
 * Supplies the help action in the top bar for the vendor payment-methods screen. Its remembered
 * callback sets the shared showHelp state to true.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.ui.components.HelpAction

internal class VendorPaymentMethodsTopBarHelp(
    private val showHelp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = HelpAction("vendor/payment-methods", remember { { showHelp.value = true } })
}
