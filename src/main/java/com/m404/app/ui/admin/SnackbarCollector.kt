/*
 * Shows each emitted string as a snackbar, and because showSnackbar suspends, messages appear one
 * after another.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val state: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        state.showSnackbar(value)
    }
}
