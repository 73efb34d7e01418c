/*
 * Renders a TicketCard for one ticket, with a click handler that reports the ticket's id.
 */
package com.m404.app.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.shared.model.TicketListItemDto

class TicketCardContent(
    private val ticket: TicketListItemDto,
    private val onTicketClick: (String) -> Unit,
) : @Composable () -> Unit
{
    @Composable
    override fun invoke() {
        TicketCard(
            ticket = this.ticket,
            onClick = remember(this.onTicketClick, this.ticket) {
                TicketCardClickAction(onTicketClick = this.onTicketClick, ticket = this.ticket)
            },
        )
    }
}
