/*
 * Shows one room as a ChatRoomCard, marking it as saving when its id matches the state's
 * savingRoomId.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.shared.model.AdminChatRoomDto

@Composable
internal fun ChatRoomCardItem(
    room: AdminChatRoomDto,
    state: AdminChatRoomsViewModel.UiState,
    viewModel: AdminChatRoomsViewModel
) {
    // The state must be Content or the cast throws; the save handler is kept across recompositions
    // until viewModel or room changes.
    ChatRoomCard(
        room = room,
        saving = (state as AdminChatRoomsViewModel.UiState.Content).savingRoomId == room.id,
        onSave = remember(viewModel, room) { RoomSaveHandler(viewModel, room) })
}
