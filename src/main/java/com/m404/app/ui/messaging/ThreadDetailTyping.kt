package com.m404.app.ui.messaging

import androidx.lifecycle.viewModelScope
import com.m404.shared.model.UnifiedPollResponse
import kotlinx.coroutines.launch

// Typing and search toggling of a conversation, beside ThreadDetailViewModel.

/** The names the thread's poll gives as typing now (the server leaves out the asking user). */
internal fun ThreadDetailViewModel.showTyping(response: UnifiedPollResponse) {
    val current = _state.value as? ThreadDetailViewModel.UiState.Content ?: return
    val names = response.typingUsers.map { it.username }
    if (names != current.typingUsers) _state.value = current.copy(typingUsers = names)
}

/** Tells the server the user is typing in the thread, at most once every three seconds. */
fun ThreadDetailViewModel.onTyping() {
    val now = System.currentTimeMillis()
    if (now - lastTypingSentAt < 3_000) return
    lastTypingSentAt = now
    viewModelScope.launch { api.sendTyping(threadId) }
}

/** The top bar's search button opens the search bar, or closes it (and its results) when open. */
fun ThreadDetailViewModel.toggleSearch() {
    val current = state.value as? ThreadDetailViewModel.UiState.Content ?: return
    if (current.isSearchVisible) clearSearch() else openSearch()
}
