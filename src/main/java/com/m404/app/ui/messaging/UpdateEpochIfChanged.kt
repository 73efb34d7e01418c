/*
 * Reloads group keys and stores a changed epoch id in the current content state.
 */
package com.m404.app.ui.messaging

suspend fun ThreadDetailViewModel.updateEpochIfChanged(state: ThreadDetailViewModel.UiState.Content) {
    val updatedEpochId = initGroupE2E(state.thread)
    if (updatedEpochId != null && updatedEpochId != state.thread.currentEpochId) {
        // State is read again after the suspending key load, so changes made in the meantime are
        // kept.
        val currentState = _state.value as? ThreadDetailViewModel.UiState.Content ?: return
        _state.value = currentState.copy(thread = currentState.thread.copy(currentEpochId = updatedEpochId))
    }
}
