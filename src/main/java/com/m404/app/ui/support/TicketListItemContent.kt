/*
 * Builds each ticket row of a lazy list: it looks up the ticket at the given index and shows its
 * TicketCard inside AnimatedListItem, which receives that same index.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.TicketListItemDto

class TicketListItemContent(
    private val items: List<TicketListItemDto>,
    private val onTicketClick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ticket: TicketListItemDto = this.items[index]
        scope.AnimatedListItem(
            index = index,
        ) {
            // The click lambda is remembered per callback and ticket, and calls onTicketClick with
            // ticket.id.
            TicketCard(
                ticket = ticket,
                onClick = remember(this.onTicketClick, ticket) { { this.onTicketClick(ticket.id) } },
            )
        }
    }
}
