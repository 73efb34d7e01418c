/*
 * Draws the ghost-mode row of the group settings list: an icon, a title and a description on the
 * left, a switch on the right, then a divider. The icon and the switch both read myGhostStatus, so
 * any write to that state redraws them together. Flipping the switch launches a coroutine on the
 * caller's scope that runs toggleGhostMode. That call gets the API, the group and user ids, and
 * the same MutableState holders the rest of the screen reads, so whatever it writes shows up here
 * and elsewhere on the screen.
 */
package com.m404.app.ui.groups

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The thread, input, error and member states come in as holders rather than plain values, so the
 * launched call can write back to the screen.
 */
@Composable
internal fun LazyItemScope.GhostModeItem(
    scope: CoroutineScope,
    api: ThreadApi,
    groupId: String,
    context: Context,
    currentUserId: String,
    myGhostStatus: MutableState<Boolean>,
    thread: MutableState<ThreadDto?>,
    nameInput: MutableState<String>,
    descriptionInput: MutableState<String>,
    error: MutableState<String?>,
    members: MutableState<List<ThreadMemberDto>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the switch does not need, so a long
        // description wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon shows VisibilityOff while ghost mode is on and Visibility while it is
                // off. It has no content description because the title next to it names the row.
                Icon(
                    imageVector = if (myGhostStatus.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.group_settings_ghost_mode),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                )
            }
            Text(
                text = stringResource(R.string.group_settings_ghost_mode_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // The switch never sets myGhostStatus itself, so it stays in its old position until the
        // launched call changes that state.
        Switch(
            checked = myGhostStatus.value,
            // The checked value is not passed on; the update works from the current ghost status.
            onCheckedChange = {
                scope.launch {
                    // Launching on the given scope lets the suspend call run outside composition,
                    // since onCheckedChange is a plain callback.
                    toggleGhostMode(
                        api,
                        groupId,
                        myGhostStatus,
                        scope,
                        thread,
                        nameInput,
                        descriptionInput,
                        context,
                        error,
                        members,
                        currentUserId,
                    )
                }
            },
        )
    }
    // The divider sits below the row, separating it from the next item in the list.
    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
}
