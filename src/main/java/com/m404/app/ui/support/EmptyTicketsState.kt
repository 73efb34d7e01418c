/*
 * Fills a lazy list item with the empty-state view for when there are no support tickets, taking
 * its title, message and action label from string resources.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.components.EmptyStateView

class EmptyTicketsState(
    private val onCreateTicket: () -> Unit,
) : @Composable (LazyItemScope) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyStateView(
            icon = Icons.Default.SupportAgent,
            title = stringResource(R.string.support_no_tickets),
            message = stringResource(R.string.support_no_tickets_subtitle),
            actionLabel = stringResource(R.string.support_create_ticket),
            onAction = onCreateTicket,
        )
    }
}
