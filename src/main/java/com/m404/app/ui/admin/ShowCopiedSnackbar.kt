package com.m404.app.ui.admin

import androidx.compose.material3.SnackbarHostState

suspend fun showCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends the caller until the snackbar is dismissed, and its result is discarded.
    snackbarHostState.showSnackbar("Copié")
}
