/*
 * Feeds the group options section from the shared thread state and turns its edits into API calls.
 * Each render reads the current ThreadDto, fills in defaults when it is null, and passes plain
 * values plus three callbacks to OptionsSection. Each callback launches a coroutine in the given
 * scope. It calls the matching update function with the same thread and error states this item
 * reads from.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Options ───────────────────────────────────────────────────────────────────

internal class GroupSettingsOptionsItem(
    private val myRole: String,
    private val scope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val thread: MutableState<ThreadDto?>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val t = thread.value
        // With no thread loaded yet, media counts as allowed and the member limit as 100. So a
        // null thread renders as allowMedia true, autoDeleteHours null and maxMembers 100.
        val allowMedia = t?.allowMedia ?: true
        val autoDeleteHours = t?.autoDeleteHours
        val maxMembers = t?.maxMembers ?: 100
        // This is an exact, case-sensitive match, so any other role string, including "Owner",
        // yields false.
        val isOwner = myRole == "owner"
        // Keyed on scope, api and groupId, so a new callback is built only when one of those
        // changes. The network update runs in the launched coroutine, not during composition.
        val onAllowMediaChange: (Boolean) -> Unit = remember(scope, api, groupId) {
            { enabled ->
                scope.launch {
                    updateAllowMedia(
                        api = api,
                        groupId = groupId,
                        allow = enabled,
                        threadState = thread,
                        errorState = error,
                    )
                }
            }
        }
        // A null hours value is passed through unchanged to updateAutoDelete.
        val onAutoDeleteChange: (Int?) -> Unit = remember(scope, api, groupId) {
            { hours ->
                scope.launch {
                    updateAutoDelete(
                        api = api,
                        groupId = groupId,
                        hours = hours,
                        threadState = thread,
                        errorState = error,
                    )
                }
            }
        }
        val onMaxMembersChange: (Int) -> Unit = remember(scope, api, groupId) {
            { count ->
                scope.launch {
                    updateMaxMembers(
                        api = api,
                        groupId = groupId,
                        count = count,
                        threadState = thread,
                        errorState = error,
                    )
                }
            }
        }
        // OptionsSection gets only plain values and callbacks. It never sees the thread state or
        // the API directly.
        OptionsSection(
            allowMedia = allowMedia,
            autoDeleteHours = autoDeleteHours,
            maxMembers = maxMembers,
            isOwner = isOwner,
            onAllowMediaChange = onAllowMediaChange,
            onAutoDeleteChange = onAutoDeleteChange,
            onMaxMembersChange = onMaxMembersChange,
        )
    }
}
