package com.m404.app.ui.admin

import com.m404.shared.model.AdminChatRoomDto

internal class RoomContentType(private val items: List<AdminChatRoomDto>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // All rooms share one content type; the index is still looked up.
        items[index]
        // Null puts every room in one shared reuse pool.
        return null
    }
}
