/*
 * Renders the thread menu's destructive label in the theme's error color, choosing the string from
 * whether the thread is a group and the user's role.
 */
package com.m404.app.ui.messaging

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.shared.model.ThreadDto

internal class ThreadDetailLeaveLabelLambda(
    private val isGroup: Boolean,
    private val thread: ThreadDto,
) {
    @Composable
    operator fun invoke() {
        // For example, a group with myRole "admin" or null shows thread_leave_group, a group with
        // "owner" shows delete, and any non-group thread shows delete whatever its role.
        Text(
            // Group members other than the owner leave the group; everyone else deletes the thread.
            text = stringResource(
                if (isGroup && thread.myRole != "owner") R.string.thread_leave_group
                else R.string.delete,
            ),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
