/*
 * Sends a settings update that carries only the new name for the group's thread. It then writes
 * either the thread from the response or the failure's message into the shared Compose state.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

/**
 * Sends the name setting and stores the returned thread or the error message.
 */
internal class UpdateNameSettings(
    private val api: ThreadApi,
    private val groupId: String,
    private val value: String,
    private val threadState: MutableState<ThreadDto?>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Success and failure each touch only their own state holder. A failure whose exception
        // has no message sets errorState to null, which hides any error text.
        api.updateSettings(groupId, UpdateThreadSettingsRequest(name = value)).fold(
            onSuccess = {
                threadState.value = it.thread
            },
            onFailure = { errorState.value = it.message },
        )
    }
}
