package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionNaming")
internal class SnackbarMessageCollector<T>(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    /**
     * Suspends until the snackbar is dismissed, so queued messages show one at a time.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
