/*
 * Adds a user to a group thread through ThreadApi and, when the server accepts, tries to give that
 * user an encrypted copy of the group key before reloading the screen state. Every failure
 * message, or a localized fallback, is written into the shared error state that the settings
 * screen shows.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.R
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.messaging.sealGroupKey
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun addMember(
    scope: CoroutineScope,
    api: ThreadApi,
    groupId: String,
    user: UserSearchItem,
    thread: MutableState<ThreadDto?>,
    nameInput: MutableState<String>,
    descriptionInput: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
    members: MutableState<List<ThreadMemberDto>>,
    currentUserId: String,
    myGhostStatus: MutableState<Boolean>
) {
    // A successful add seals the current epoch's group key for the new member, then reloads the
    // thread and member list from the server, so the new row comes from fresh data rather than
    // from the search result.
    api.addMember(groupId, user.id)
        .onSuccess {
            // An envelope is sent only when the thread is loaded with a current epoch and
            // GroupKeyManager holds that epoch's key; otherwise the member is still added and the
            // refresh still runs.
            val epochId = thread.value?.currentEpochId
            val groupKey = epochId?.let { GroupKeyManager.getEpochKey(groupId, it) }
            // sealGroupKey returns results keyed by user id, so a missing entry for the new user
            // skips the envelope upload without any error.
            if (epochId != null && groupKey != null) sealGroupKey(api, groupKey, listOf(user.id))[user.id]?.let {
                api.addMemberEnvelope(groupId, user.id, epochId, it.encryptedKey, it.nonce, it.senderPublicKey)
                    .onFailure { e -> error.value = e.message ?: context.getString(R.string.group_settings_error) }
            }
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
                myGhostStatus = myGhostStatus
            )
        }
        .onFailure {
            // Failure to add leaves the thread and member list untouched, so no refresh happens on
            // this path.
            error.value = it.message ?: context.getString(R.string.group_settings_error)
        }
}
