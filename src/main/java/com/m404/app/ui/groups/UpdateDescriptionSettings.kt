/*
 * Sends the trimmed description as the only field of a settings update for groupId. On success it
 * swaps the held thread for the copy the server returns and closes description editing. On failure
 * it stores the message in error and leaves editing open, so the typed text is kept.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

/**
 * Suspending operation to update the group description. Handles API call and state mapping.
 */
internal class UpdateDescriptionSettings(
    private val api: ThreadApi,
    private val groupId: String,
    private val descriptionInput: MutableState<String>,
    private val thread: MutableState<ThreadDto?>,
    private val editingDescription: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        api.updateSettings(
            groupId,
            UpdateThreadSettingsRequest(description = descriptionInput.value.trim()),
        ).onSuccess {
            // The server's returned thread replaces the local one, so the screen shows what the
            // server stored. For example, "  Hi " is stored as "Hi".
            thread.value = it.thread
            editingDescription.value = false
        }.onFailure { error.value = it.message }
    }
}
