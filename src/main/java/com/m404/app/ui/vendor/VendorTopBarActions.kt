/*
 * Renders the top bar's actions: a CSV export control followed by a help action for the
 * "vendor/accounting" topic. Reading isExporting.value inside invoke makes this recompose whenever
 * that state changes, switching between the export button and the spinner.
 */
package com.m404.app.ui.vendor

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.HelpAction

class VendorTopBarActions(
    private val viewModel: VendorAccountingViewModel,
    private val context: Context,
    private val isExporting: State<Boolean>,
    private val showHelp: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(it: RowScope) {
        // While an export runs, a spinner takes the place of the export button
        if (isExporting.value) {
            // The export button is not shown while this is visible, so no further export can be
            // started here until isExporting turns false.
            CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(end = 4.dp), strokeWidth = 2.dp)
        } else {
            IconButton(
                onClick = { viewModel.exportCsv(context) },
                content = { Icon(Icons.Default.FileDownload, "CSV Export") })
        }
        // This only sets showHelp to true; nothing in this class sets it back to false.
        val onHelp = { showHelp.value = true }
        HelpAction("vendor/accounting", onHelp)
    }
}
