/*
 * Shows the group's permission choices from the shared thread state and turns each user change
 * into a coroutine that calls the matching update function with the same thread and error holders.
 * Reading and updating meet only through those two MutableState objects.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies the scope and both state holders, so they must outlive any update this class
 * launches.
 */
class GroupSettingsPermissionsItem(
    private val scope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val thread: MutableState<ThreadDto?>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PermissionsSection(
            whoCanSend = thread.value?.whoCanSend ?: "all",
            whoCanAddMembers = thread.value?.whoCanAddMembers ?: "all",
            whoCanSeeMembers = thread.value?.whoCanSeeMembers ?: "all",
            onWhoCanSendChange = { scope.launch { updateWhoCanSend(api, groupId, it, thread, error) } },
            onWhoCanAddMembersChange = { scope.launch { updateWhoCanAddMembers(api, groupId, it, thread, error) } },
            onWhoCanSeeMembersChange = { scope.launch { updateWhoCanSeeMembers(api, groupId, it, thread, error) } }
        )
    }
}
