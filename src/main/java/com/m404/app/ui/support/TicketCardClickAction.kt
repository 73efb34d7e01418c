/*
 * Click handler object that reports the bound ticket's id to onTicketClick when invoked.
 */
package com.m404.app.ui.support

import com.m404.shared.model.TicketListItemDto

class TicketCardClickAction(
    private val onTicketClick: (String) -> Unit,
    private val ticket: TicketListItemDto,
) : () -> Unit
{
    override fun invoke() {
        this.onTicketClick(this.ticket.id)
    }
}
