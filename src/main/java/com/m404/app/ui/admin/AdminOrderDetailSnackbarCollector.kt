/*
 * Shows each string collected from a flow as a snackbar on the given host state.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AdminOrderDetailSnackbarCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Launching in the outer scope returns from emit at once, rather than suspending until the
        // snackbar is dismissed.
        scope.launch { snackbarHostState.showSnackbar(value) }
    }
}
