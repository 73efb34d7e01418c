/*
 * Renders one member row of a lazy group member list: the member is looked up by index, wrapped in
 * an animated item, and shown with callbacks for removal and role change. Both callbacks launch
 * coroutines on the given scope and report back only through the shared MutableState holders.
 * Removal goes through removeMember, which receives the members and error states. A successful
 * role change hands every shared state to refreshData, and a failure writes the exception message
 * into errorState.
 */
package com.m404.app.ui.groups

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IndexedItemContent(
    private val items: List<ThreadMemberDto>,
    private val currentUserId: String,
    private val myRole: String?,
    private val coroutineScope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val onBack: () -> Unit,
    private val context: Context,
    private val membersState: MutableState<List<ThreadMemberDto>>,
    private val errorState: MutableState<String?>,
    private val threadState: MutableState<ThreadDto?>,
    private val nameInputState: MutableState<String>,
    private val descriptionInputState: MutableState<String>,
    private val myGhostStatusState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if the index is outside items, so the lazy list must be sized from this same
        // list.
        val member = items[index]
        AnimatedListItem(itemScope, index) {
            val isSelf = member.userId == currentUserId
            // A null role falls back to "member", so with myRole null MemberItem receives
            // "member".
            val role = myRole ?: "member"

            // The lambda is rebuilt only when a listed key changes; the state holders are not
            // keys, so the first captured ones stay in use.
            val onRemove: () -> Unit = remember(coroutineScope, api, groupId, member, currentUserId, onBack, context) {
                {
                    coroutineScope.launch {
                        removeMember(api, groupId, member, currentUserId, onBack, membersState, context, errorState)
                    }
                }
            }
            // This callback is likewise keyed without the state holders it later passes to
            // refreshData.
            val onRoleChange: (String) -> Unit = remember(coroutineScope, api, groupId, member, context, currentUserId) {
                { newRole: String ->
                    coroutineScope.launch {
                        api
                            .updateMemberRole(groupId, member.userId, newRole)
                            .onSuccess {
                                refreshData(
                                    coroutineScope,
                                    api,
                                    groupId,
                                    threadState,
                                    nameInputState,
                                    descriptionInputState,
                                    context,
                                    errorState,
                                    membersState,
                                    currentUserId,
                                    myGhostStatusState
                                )
                            }
                            .onFailure { errorState.value = it.message }
                    }
                }
            }

            MemberItem(
                member = member,
                isSelf = isSelf,
                currentUserRole = role,
                onRemove = onRemove,
                onRoleChange = onRoleChange
            )
            // Every row, the last included, ends with a divider.
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        }
    }
}
