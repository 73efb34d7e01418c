/*
 * Turns a list index into a key by passing the index and its ticket to key; an out-of-range index
 * throws.
 */
package com.m404.app.ui.support

import com.m404.shared.model.TicketListItemDto

class TicketItemKey(
    private val key: (Int, TicketListItemDto) -> Any,
    private val items: List<TicketListItemDto>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any {
        val ticket: TicketListItemDto = this.items[index]
        return this.key(index, ticket)
    }
}
