/*
 * Deletes a group thread, calling onGroupDeleted only on success and otherwise putting the failure
 * message, or a localized fallback, into the error state.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.R
import com.m404.app.data.api.ThreadApi

internal suspend fun deleteGroup(
    api: ThreadApi,
    groupId: String,
    onGroupDeleted: () -> Unit,
    context: Context,
    error: MutableState<String?>
) {
    api.deleteThread(groupId)
        .onSuccess { onGroupDeleted() }
        .onFailure {
            error.value = it.message ?: context.getString(R.string.group_settings_delete_error)
        }
}
