/*
 * Sends the approval expiry hours for one group through updateSettings and stores the returned
 * thread or the failure message.
 */
package com.m404.app.ui.groups

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UpdateThreadSettingsRequest

suspend fun updateHoursSetting(
    api: ThreadApi,
    groupId: String,
    hours: Int?,
    thread: MutableState<ThreadDto?>,
    error: MutableState<String?>
) {
    // Only this field is sent; all others keep their defaults
    val result = api.updateSettings(
        groupId,
        UpdateThreadSettingsRequest(
            approvalExpiryHours = hours
        )
    )
    result.onSuccess { thread.value = it.thread }
    // A failure leaves thread as it was.
    result.onFailure { error.value = it.message }
}
