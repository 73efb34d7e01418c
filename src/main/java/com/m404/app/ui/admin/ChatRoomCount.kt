/*
 * Shows a small caption with the number of rooms in the current content state, formatted by the
 * admin_chat_count string resource.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

@Composable
internal fun LazyItemScope.ChatRoomCount(state: AdminChatRoomsViewModel.UiState) {
    // This cast throws unless the state is Content; an empty room list gives a count of zero.
    val count = (state as AdminChatRoomsViewModel.UiState.Content).rooms.size
    // The count fills the format argument of the string resource.
    Text(
        text = stringResource(R.string.admin_chat_count, count),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 4.dp))
}
