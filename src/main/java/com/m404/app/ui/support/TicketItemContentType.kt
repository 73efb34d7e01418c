/*
 * Content-type lookup for ticket list indices; every index yields null, after reading
 * items[index].
 */
package com.m404.app.ui.support

import com.m404.shared.model.TicketListItemDto

class TicketItemContentType(
    private val items: List<TicketListItemDto>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        val ticket: TicketListItemDto = this.items[index]
        return null
    }
}
