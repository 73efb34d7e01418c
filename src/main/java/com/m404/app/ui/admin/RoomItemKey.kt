/*
 * Turns a list index into a lazy-list key by applying the key lambda to that index and its room.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminChatRoomDto

internal class RoomItemKey(
    private val key: (Int, AdminChatRoomDto) -> Any,
    private val items: List<AdminChatRoomDto>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
