/*
 * Builds the group settings screen as one LazyColumn whose sections appear in a fixed
 * top-to-bottom order. Which sections appear depends on the current user's role string from the
 * loaded thread and on the group's add-member policy. The caller's MutableState holders are handed
 * down unchanged, so every section reads and writes the same thread, inputs, error and member
 * list. A change from any section recomposes this list.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AnimatedContentScope.GroupSettingsContent(
    targetState: Boolean,
    scope: CoroutineScope,
    api: ThreadApi,
    groupId: String,
    context: Context,
    currentUserId: String,
    onBack: () -> Unit,
    thread: MutableState<ThreadDto?>,
    showAvatarOptions: MutableState<Boolean>,
    isUploadingAvatar: MutableState<Boolean>,
    nameInput: MutableState<String>,
    descriptionInput: MutableState<String>,
    editingName: MutableState<Boolean>,
    editingDescription: MutableState<Boolean>,
    error: MutableState<String?>,
    showUserSearchDialog: MutableState<Boolean>,
    myGhostStatus: MutableState<Boolean?>,
    members: MutableState<List<ThreadMemberDto>>,
    showDeleteDialog: MutableState<Boolean>
) {
    // When targetState is true, the whole list is replaced by a skeleton placeholder and none of
    // the sections below are built.
    if (targetState) {
        SkeletonDetailScreen()
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                groupSettingsTopSection()
            }

            item {
                groupSettingsAvatarHeader(
                    thread = thread,
                    showAvatarOptions = showAvatarOptions,
                    isUploadingAvatar = isUploadingAvatar
                )
            }

            item {
                groupSettingsNameFields(
                    scope = scope,
                    api = api,
                    groupId = groupId,
                    thread = thread,
                    nameInput = nameInput,
                    descriptionInput = descriptionInput,
                    editingName = editingName,
                    editingDescription = editingDescription,
                    error = error
                )
            }

            // The banner item exists only while error.value is non-null. Any section that sets or
            // clears the error adds or removes it on the next recomposition.
            if (error.value != null) {
                item {
                    groupSettingsErrorBanner(error)
                }
            }

            // With no thread loaded, the role is null, so the owner and admin sections are hidden.
            // The policy is also null, so the add-member button still shows through the else
            // branch below.
            val threadData = thread.value
            val currentUserRole = threadData?.myRole

            // An owner matches this check and the admin check below, so an owner sees both the
            // owner and admin sections.
            if (currentUserRole == "owner") {
                item {
                    groupSettingsOwnerHeader()
                }
                item {
                    groupSettingsOwnerActions(
                        scope = scope,
                        api = api,
                        groupId = groupId,
                        thread = thread,
                        error = error
                    )
                }
            }

            if (currentUserRole == "owner" || currentUserRole == "admin") {
                item {
                    groupSettingsAdminHeader()
                }
                item {
                    // The role is passed on so the admin actions can tell an owner from an admin.
                    groupSettingsAdminActions(
                        currentUserRole = currentUserRole,
                        scope = scope,
                        api = api,
                        groupId = groupId,
                        thread = thread,
                        error = error
                    )
                }
            }

            item {
                groupSettingsMembersHeader()
            }

            // The group's policy decides which roles may add members
            val canAddMembers = when (threadData?.whoCanAddMembers) {
                "creator" -> currentUserRole == "owner"
                "admins" -> currentUserRole == "owner" || currentUserRole == "admin"
                else -> true
            }

            // For example, policy "admins" with role "member" gives false and hides the button,
            // while an unrecognized policy value gives true for everyone.
            if (canAddMembers) {
                item {
                    groupSettingsAddMemberButton(showUserSearchDialog)
                }
            }

            item {
                groupSettingsLeaveSection(
                    scope = scope,
                    api = api,
                    groupId = groupId,
                    context = context,
                    currentUserId = currentUserId,
                    myGhostStatus = myGhostStatus,
                    thread = thread,
                    nameInput = nameInput,
                    descriptionInput = descriptionInput,
                    error = error,
                    members = members
                )
            }

            // Rows are keyed by userId, and LazyColumn requires unique keys. members.value must
            // therefore not list the same userId twice. Keying lets rows keep their identity when
            // a refresh replaces the list.
            itemsIndexed(members.value, key = { _, member -> member.userId }) { _, member ->
                groupSettingsMemberItem(
                    member = member,
                    currentUserId = currentUserId,
                    currentUserRole = currentUserRole,
                    scope = scope,
                    api = api,
                    groupId = groupId,
                    onBack = onBack,
                    context = context,
                    members = members,
                    error = error,
                    thread = thread,
                    nameInput = nameInput,
                    descriptionInput = descriptionInput,
                    myGhostStatus = myGhostStatus
                )
            }

            item {
                groupSettingsDangerZoneHeader()
            }

            item {
                // The danger zone receives the role and the delete-dialog flag, so what it offers
                // depends on whether the user is the owner.
                groupSettingsDangerZone(
                    currentUserRole = currentUserRole,
                    scope = scope,
                    api = api,
                    groupId = groupId,
                    currentUserId = currentUserId,
                    onBack = onBack,
                    error = error,
                    showDeleteDialog = showDeleteDialog
                )
            }

            item {
                // The spacer is the last item, so it always comes after the danger zone.
                groupSettingsBottomSpacer()
            }
        }
    }
}
