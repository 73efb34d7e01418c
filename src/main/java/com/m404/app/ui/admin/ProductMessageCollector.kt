/*
 * Shows each string a flow emits to this collector as a snackbar.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Collects messages and shows each one via Snackbar. */
internal class ProductMessageCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Because showSnackbar suspends until the snackbar is dismissed, launching it in scope lets
     * emit return at once, so the next message can be collected without waiting.
     */
    override suspend fun emit(value: String) {
        scope.launch {
            snackbarHostState.showSnackbar(value)
        }
    }
}
