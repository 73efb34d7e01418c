package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SnackbarMessageCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Launched so emit returns at once; showSnackbar suspends until dismissed, stalling
        // collection.
        scope.launch {
            snackbarHostState.showSnackbar(value)
        }
    }
}
