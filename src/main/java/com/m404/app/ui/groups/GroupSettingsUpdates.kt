/*
 * Connects the group settings screen's Compose state holders to ThreadApi. refreshData launches
 * one job that fetches the thread and then its members, and writes the results or an error message
 * into the MutableStates it is given. Each single-setting updater wraps one value in an
 * UpdateThreadSettingsRequest and sends it through updateGroupSetting, which writes back either
 * the returned thread or the failure message. The ghost toggle, name save, description save and
 * max-members update pass their states on to ToggleGhostAction, UpdateNameSettings,
 * UpdateDescriptionSettings and updateMaxSetting.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.m404.app.R
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import com.m404.shared.model.UpdateThreadSettingsRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Reloads the group and its members into the settings screen's state, in [scope]. */
internal fun refreshData(
    scope: CoroutineScope,
    api: ThreadApi,
    groupId: String,
    thread: MutableState<ThreadDto?>,
    nameInput: MutableState<String>,
    descriptionInput: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
    members: MutableState<List<ThreadMemberDto>>,
    currentUserId: String?,
    myGhostStatus: MutableState<Boolean>,
): Job = scope.launch {
    // The thread is fetched and applied before the members request starts, and the members request
    // runs even if this one failed. If both fail, the members error replaces the thread error. A
    // success never clears error.
    api.getThread(groupId).onSuccess { resp ->
        thread.value = resp.thread
        // A missing title or description becomes an empty string, so the text fields always hold
        // non-null input. These writes also overwrite any unsaved text in nameInput and
        // descriptionInput.
        nameInput.value = resp.thread.title ?: ""
        descriptionInput.value = resp.thread.description ?: ""
    }.onFailure { error.value = it.message ?: context.getString(R.string.group_settings_error) }
    // Members are matched to currentUserId by userId. If currentUserId is null, no member with a
    // non-null userId matches, so the ghost status falls back to false.
    api.getMembers(groupId).onSuccess { resp ->
        members.value = resp.members
        // False when the current user is not in the member list.
        myGhostStatus.value = resp.members.firstOrNull { it.userId == currentUserId }?.isGhost ?: false
    }.onFailure { error.value = it.message ?: context.getString(R.string.group_settings_error) }
}

/**
 * Passes every state holder refreshData needs, plus myGhostStatus, to ToggleGhostAction and calls
 * its invoke operator; the result is whatever that call returns.
 */
internal suspend fun toggleGhostMode(
    api: ThreadApi,
    groupId: String,
    myGhostStatus: MutableState<Boolean>,
    scope: CoroutineScope,
    thread: MutableState<ThreadDto?>,
    nameInput: MutableState<String>,
    descriptionInput: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
    members: MutableState<List<ThreadMemberDto>>,
    currentUserId: String?,
) = ToggleGhostAction(api, groupId, myGhostStatus, scope, thread, nameInput, descriptionInput, context, error, members, currentUserId)()

/**
 * Passes the input, thread, editing flag and error states unchanged to UpdateNameSettings and
 * returns what its run() returns.
 */
internal suspend fun saveNameSettings(
    api: ThreadApi,
    groupId: String,
    nameInputState: MutableState<String>,
    threadState: MutableState<ThreadDto?>,
    editingNameState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) = UpdateNameSettings(api, groupId, nameInputState, threadState, editingNameState, errorState).run()

/**
 * Same shape as saveNameSettings, but for the description input and editing flag.
 */
internal suspend fun saveDescriptionSettings(
    api: ThreadApi,
    groupId: String,
    descriptionInputState: MutableState<String>,
    threadState: MutableState<ThreadDto?>,
    editingDescriptionState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) = UpdateDescriptionSettings(api, groupId, descriptionInputState, threadState, editingDescriptionState, errorState).run()

/** Sends one setting of the group; the server's copy of the thread replaces the local one. */
private suspend fun updateGroupSetting(
    api: ThreadApi, groupId: String, request: UpdateThreadSettingsRequest,
    thread: MutableState<ThreadDto?>, error: MutableState<String?>,
) {
    // Unlike refreshData, this has no fallback text, so a failure with a null message sets error
    // to null. On failure, thread keeps its previous value.
    api.updateSettings(groupId, request).onSuccess { thread.value = it.thread }.onFailure { error.value = it.message }
}

/**
 * Each wrapper from here on fills exactly one named field of UpdateThreadSettingsRequest and
 * leaves the other parameters at their defaults, so one call changes one setting.
 */
internal suspend fun updateWhoCanSend(api: ThreadApi, groupId: String, value: String, thread: MutableState<ThreadDto?>, error: MutableState<String?>) =
    updateGroupSetting(api, groupId, UpdateThreadSettingsRequest(whoCanSend = value), thread, error)

internal suspend fun updateWhoCanAddMembers(api: ThreadApi, groupId: String, value: String, thread: MutableState<ThreadDto?>, error: MutableState<String?>) =
    updateGroupSetting(api, groupId, UpdateThreadSettingsRequest(whoCanAddMembers = value), thread, error)

internal suspend fun updateWhoCanSeeMembers(api: ThreadApi, groupId: String, value: String, thread: MutableState<ThreadDto?>, error: MutableState<String?>) =
    updateGroupSetting(api, groupId, UpdateThreadSettingsRequest(whoCanSeeMembers = value), thread, error)

internal suspend fun updateAllowMedia(api: ThreadApi, groupId: String, allow: Boolean, threadState: MutableState<ThreadDto?>, errorState: MutableState<String?>) =
    updateGroupSetting(api, groupId, UpdateThreadSettingsRequest(allowMedia = allow), threadState, errorState)

/**
 * hours goes into the request as given, null included; no range check is made here.
 */
internal suspend fun updateAutoDelete(api: ThreadApi, groupId: String, hours: Int?, threadState: MutableState<ThreadDto?>, errorState: MutableState<String?>) =
    updateGroupSetting(api, groupId, UpdateThreadSettingsRequest(autoDeleteHours = hours), threadState, errorState)

/**
 * This one does not go through updateGroupSetting: count and the two states go straight to
 * updateMaxSetting.
 */
internal suspend fun updateMaxMembers(api: ThreadApi, groupId: String, count: Int, threadState: MutableState<ThreadDto?>, errorState: MutableState<String?>) =
    updateMaxSetting(api, groupId, count, threadState, errorState)
