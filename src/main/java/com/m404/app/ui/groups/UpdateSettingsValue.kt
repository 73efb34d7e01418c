/*
 * Sends a settings update that carries only the personality value for the group's thread. The
 * returned thread goes into threadState on success, and the exception message goes into errorState
 * on failure.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

/**
 * Sends the personality setting and stores the returned thread or the error message.
 */
internal class UpdateSettingsValue(
    private val api: ThreadApi,
    private val groupId: String,
    private val value: String,
    private val threadState: MutableState<ThreadDto?>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Only the personality field of the request is set here. A success does not reset
        // errorState, so a message from an earlier failure can stay visible after it.
        api.updateSettings(groupId, UpdateThreadSettingsRequest(personality = value)).fold(
            onSuccess = {
                threadState.value = it.thread
            },
            onFailure = { errorState.value = it.message },
        )
    }
}
