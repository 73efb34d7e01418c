/*
 * Sends the compromised flag for one group through updateSettings and copies the outcome into
 * Compose state.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

suspend fun updateBooleanSetting(
    api: ThreadApi,
    groupId: String,
    value: Boolean,
    thread: MutableState<ThreadDto?>,
    error: MutableState<String?>
) {
    // Only this field is sent; all others keep their defaults
    val result = api.updateSettings(
        groupId,
        UpdateThreadSettingsRequest(
            compromised = value
        )
    )
    // Success replaces thread with the server's returned copy but does not clear an earlier error.
    result.onSuccess { thread.value = it.thread }
    // A failure leaves thread as it was.
    result.onFailure { error.value = it.message }
}
