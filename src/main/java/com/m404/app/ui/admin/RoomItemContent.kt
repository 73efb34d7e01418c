/*
 * Wraps the room at one list position in an AnimatedListItem, which is given that index, and
 * renders its card inside.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.AdminChatRoomDto

@Composable
internal fun LazyItemScope.RoomItemContent(
    items: List<AdminChatRoomDto>,
    index: Int,
    state: AdminChatRoomsViewModel.UiState,
    viewModel: AdminChatRoomsViewModel
) {
    // The index must be within items, and the lazy list only passes indices below rooms.size.
    val room = items[index]
    AnimatedListItem(index) {
        ChatRoomCardItem(room, state, viewModel)
    }
}
