/*
 * Connects the group info section composable to a set of shared MutableState holders: each input
 * and editing flag is read from its holder, and each change callback writes straight back to it.
 * The save callbacks launch a coroutine in the supplied scope and pass the API, group id and the
 * same holders to saveNameSettings or saveDescriptionSettings. Because the holders themselves are
 * passed, not snapshots of their values, any writes made through them after the launch show up
 * here on the next recomposition.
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
 * List item showing the group's name and description with their editors.
 */
internal class GroupSettingsInfoItem(
    private val scope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val threadState: MutableState<ThreadDto?>,
    private val nameInputState: MutableState<String>,
    private val descriptionInputState: MutableState<String>,
    private val editingNameState: MutableState<Boolean>,
    private val editingDescriptionState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading .value on every holder here subscribes this item to recomposition whenever any
        // of those states changes.
        GroupInfoSection(
            thread = threadState.value,
            nameInput = nameInputState.value,
            descriptionInput = descriptionInputState.value,
            editingName = editingNameState.value,
            editingDescription = editingDescriptionState.value,
            onNameInputChange = { nameInputState.value = it },
            onDescriptionInputChange = { descriptionInputState.value = it },
            onEditingNameChange = { editingNameState.value = it },
            onEditingDescriptionChange = { editingDescriptionState.value = it },
            onSaveName = {
                scope.launch {
                    // Runs in a coroutine launched from scope, so it is tied to that scope's
                    // lifetime rather than to this item's. Repeated taps start separate,
                    // independent launches.
                    saveNameSettings(
                        api = api,
                        groupId = groupId,
                        nameInputState = nameInputState,
                        threadState = threadState,
                        editingNameState = editingNameState,
                        errorState = errorState,
                    )
                }
            },
            onSaveDescription = {
                scope.launch {
                    // Same pattern as the name save, but it passes the description input and
                    // editing flag. errorState is the same holder that the name save receives.
                    saveDescriptionSettings(
                        api = api,
                        groupId = groupId,
                        descriptionInputState = descriptionInputState,
                        threadState = threadState,
                        editingDescriptionState = editingDescriptionState,
                        errorState = errorState,
                    )
                }
            },
        )
    }
}
