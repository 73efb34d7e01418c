/*
 * Sends the trimmed name as the only field of a settings update for groupId. On success it stores
 * the returned thread and ends name editing. On failure it only sets error, so editing stays open
 * with the input kept.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

/**
 * Suspending operation to update the group name. Handles API call and state mapping.
 */
internal class UpdateNameSettings(
    private val api: ThreadApi,
    private val groupId: String,
    private val nameInput: MutableState<String>,
    private val thread: MutableState<ThreadDto?>,
    private val editingName: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    /**
     * This is a suspend function, so the caller must run it in a coroutine. Only name is set on
     * the request, so "  Team " goes out as "Team".
     */
    suspend fun run() {
        api.updateSettings(
            groupId,
            UpdateThreadSettingsRequest(name = nameInput.value.trim()),
        ).onSuccess {
            thread.value = it.thread
            editingName.value = false
        }.onFailure { error.value = it.message }
    }
}
