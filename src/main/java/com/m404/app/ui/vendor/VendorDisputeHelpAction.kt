/*
 * Puts a help action in a row, keyed to the vendor dispute detail screen; tapping it sets showHelp
 * to true.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.ui.components.HelpAction

@Composable
fun RowScope.VendorDisputeHelpAction(showHelp: MutableState<Boolean>) {
    HelpAction(screenKey = "vendor/disputes/detail") { showHelp.value = true }
}
