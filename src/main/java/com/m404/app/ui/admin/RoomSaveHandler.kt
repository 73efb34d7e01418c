/*
 * Ties one room's id to the card's save callback and forwards the edited name, optional
 * description and whoCanSend to saveRoom.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminChatRoomDto

internal class RoomSaveHandler(
    private val viewModel: AdminChatRoomsViewModel,
    private val room: AdminChatRoomDto
) : Function3<String, String?, String, Unit> {
    override fun invoke(name: String, description: String?, whoCanSend: String) {
        viewModel.saveRoom(room.id, name, description, whoCanSend)
    }
}
