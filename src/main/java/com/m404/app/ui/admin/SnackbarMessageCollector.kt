package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
    private val scope: CoroutineScope? = null,
) : FlowCollector<String> {
    constructor(scope: CoroutineScope, snackbarHostState: SnackbarHostState) : this(snackbarHostState, scope)

    /**
     * showSnackbar suspends until the snackbar is dismissed, so without a scope each message waits
     * for the previous one to close. With a scope it is launched so emit returns at once;
     * showSnackbar suspends until dismissed, stalling collection.
     */
    override suspend fun emit(value: String) {
        if (scope == null) snackbarHostState.showSnackbar(value)
        else scope.launch { snackbarHostState.showSnackbar(value) }
    }
}
