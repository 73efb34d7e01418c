/*
 * Toggles the current user's ghost status in a group and then reloads the group's data. As a
 * suspend () -> Unit it can be passed wherever a suspend lambda is expected. Its constructor
 * gathers every state and dependency that refreshData takes.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import kotlinx.coroutines.CoroutineScope

// ── Ghost toggle ──────────────────────────────────────────────────────────────

internal class ToggleGhostAction(
    private val api: ThreadApi,
    private val groupId: String,
    private val myGhostStatus: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val thread: MutableState<ThreadDto?>,
    private val nameInput: MutableState<String>,
    private val descriptionInput: MutableState<String>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val members: MutableState<List<ThreadMemberDto>>,
    private val currentUserId: String?,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // On failure nothing is refreshed, and the error state takes the exception's message. That
        // message is null when the throwable has none.
        api.toggleGhost(groupId)
            .onSuccess { settings ->
                myGhostStatus.value = settings.isGhost
                // The returned isGhost value is written before refreshData runs, so the status
                // already shows the server's answer while the refresh is in progress.
                refreshData(
                    scope = scope,
                    api = api,
                    groupId = groupId,
                    thread = thread,
                    nameInput = nameInput,
                    descriptionInput = descriptionInput,
                    context = context,
                    error = error,
                    members = members,
                    currentUserId = currentUserId,
                    myGhostStatus = myGhostStatus,
                )
            }
            .onFailure { error.value = it.message }
    }
}
