/*
 * Lays out the admin room list as a lazy column, with a count caption first and then one animated
 * card per room. Each room's id becomes its key through RoomItemKey. RoomContentType gives every
 * room the same content type.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.RoomList(
    state: AdminChatRoomsViewModel.UiState,
    viewModel: AdminChatRoomsViewModel
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This header item comes before the rooms, and ChatRoomCount also casts the state to
        // Content.
        item { ChatRoomCount(state) }
        // The state must be Content, or this cast throws.
        val rooms = (state as AdminChatRoomsViewModel.UiState.Content).rooms
        // Room ids must be unique, because LazyColumn rejects duplicate keys.
        items(
            count = rooms.size,
            key = RoomItemKey({ _, room -> room.id }, rooms),
            contentType = RoomContentType(rooms),
            itemContent = { index -> RoomItemContent(rooms, index, state, viewModel) })
    }
}
