package com.m404.app.ui.groups

import android.content.Context

import androidx.compose.runtime.MutableState

import com.m404.app.R
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.app.ui.messaging.sealGroupKey
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadMemberDto

/**
 * On success the member is dropped from the local list, and removing yourself also calls onBack. A
 * failure sets error, and a success never clears it.
 */
internal suspend fun removeMember(
    api: ThreadApi,
    groupId: String,
    member: ThreadMemberDto,
    currentUserId: String,
    onBack: () -> Unit,
    members: MutableState<List<ThreadMemberDto>>,
    context: Context,
    error: MutableState<String?>,
) {
    val result = api.removeMember(groupId, member.userId)
    if (result.isSuccess) {
        members.value = members.value.filter { it.userId != member.userId }
        if (member.userId == currentUserId) onBack()
    }
    result.exceptionOrNull()?.let {
        error.value = it.message ?: context.getString(R.string.group_settings_error)
    }
}

/**
 * After a removal the group gets a new key epoch, sealed only for the members who stay: the
 * removed member cannot read what is written next.
 */
internal suspend fun rotateGroupKey(api: ThreadApi, groupId: String, members: List<ThreadMemberDto>) {
    val groupKey = NaClCrypto.generateGroupKey()
    api.rotateGroupKeys(groupId, sealGroupKey(api, groupKey, members.map { it.userId }))
        .onSuccess { GroupKeyManager.storeEpochKey(groupId, it.epoch.id, groupKey) }
}
