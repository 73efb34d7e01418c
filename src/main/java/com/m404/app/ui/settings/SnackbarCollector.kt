/*
 * Shows each string a flow emits as a snackbar; since showSnackbar suspends until dismissed,
 * collection waits for each message in turn.
 */
package com.m404.app.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
