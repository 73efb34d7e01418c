/*
 * Renders the exit actions at the bottom of the group settings list and picks one button from the
 * caller's role string. A member who is not the owner gets a leave button. It launches
 * removeMember for the current user's own id on the given scope. On success it calls onBack, and
 * on failure it writes the exception message into the shared error state. The owner gets a delete
 * button instead, which calls no API here and only sets showDeleteDialog to true. Whatever reads
 * that state acts on it.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.data.api.ThreadApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Destructive or exit actions for group settings.
 */
internal class GroupSettingsActions(
    private val myRole: String,
    private val scope: CoroutineScope,
    private val api: ThreadApi,
    private val groupId: String,
    private val currentUserId: String,
    private val onBack: () -> Unit,
    private val error: MutableState<String?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only run inside a lazy list
     * item. The receiver is not used in the body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The two conditions are complementary, so exactly one button shows. The match is
            // exact, so any other role string, such as "admin", gets the leave button.
            if (myRole != "owner") {
                Button(
                    onClick = {
                        scope.launch {
                            // Removing the current user's own id is what leaving means here. The
                            // call runs on the passed scope, so cancelling that scope cancels the
                            // request.
                            api.removeMember(groupId, currentUserId)
                                .onSuccess { onBack() }
                                .onFailure { error.value = it.message }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                    shape = RoundedCornerShape(12.dp),
                ) { Text(stringResource(R.string.thread_leave_group)) }
            }
            // No confirmation happens at this point; the dialog flag only asks the screen to show
            // one.
            if (myRole == "owner") {
                Button(
                    onClick = { showDeleteDialog.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                    shape = RoundedCornerShape(12.dp),
                ) { Text(stringResource(R.string.group_settings_delete_group)) }
            }
        }
    }
}
