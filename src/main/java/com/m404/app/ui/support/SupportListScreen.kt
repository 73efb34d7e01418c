/*
 * Builds the help screen from a top bar with a help action, a button that opens a new ticket, and
 * an animated body drawn by SupportListAnimatedContent from the view model's state. Small internal
 * composables are defined here for the FAQ header, category groups, footer, tickets header, empty
 * state and ticket rows. Several of them forward to a function that returns composable content.
 * Each FAQ question expands on its own. ticketStatusLabel turns status codes into text for both
 * this list and the ticket screen.
 */
package com.m404.app.ui.support

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SectionTitle
import com.m404.shared.model.FaqItemDto
import com.m404.shared.model.TicketListItemDto

/** Help: the FAQ by category, then the user's support tickets. */
@Composable
fun SupportListScreen(
    onBack: () -> Unit,
    onCreateTicket: () -> Unit,
    onTicketClick: (String) -> Unit,
    viewModel: SupportListViewModel = viewModel(),
) {
    // Runs load once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    // Held with plain remember, so an open help sheet closes after a configuration change.
    val showHelp = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.support_label)) },
                navigationIcon = { BackNavigationIcon(onBack)() },
                actions = { HelpActionContent(showHelp)(this) },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onCreateTicket,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text(stringResource(R.string.support_new_ticket)) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "supportList") {
            // The body is keyed on the state's class, so only a change of kind animates; the
            // animated scope and the target state are passed to the returned content.
            SupportListAnimatedContent(viewModel, padding, onCreateTicket, onTicketClick)(this, it)
        }
    }

    // Dismissing the sheet resets the flag, which removes the sheet from composition.
    if (showHelp.value) {
        HelpBottomSheet("support") { showHelp.value = false }
    }
}

/**
 * These wrappers call a content function and invoke its result, passing the item scope where one
 * is needed.
 */
@Composable
internal fun LazyItemScope.FaqDebugCard(state: SupportListViewModel.UiState) = FaqDebugText(state)(this)

@Composable
internal fun FaqSectionHeader() {
    SectionTitle(stringResource(R.string.support_faq_title), modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
internal fun LazyItemScope.FaqGroup(category: String, entries: List<FaqItemDto>) = FaqCategoryContent(category, entries)(this)

@Composable
internal fun FaqSectionFooter() {
    HorizontalDivider(Modifier.padding(16.dp))
}

@Composable
internal fun TicketsHeader() {
    SectionTitle(stringResource(R.string.support_my_tickets), modifier = Modifier.padding(horizontal = 16.dp))
}

@Composable
internal fun LazyItemScope.EmptyTicketsCard(onCreateTicket: () -> Unit) = EmptyTicketsState(onCreateTicket)(this)

@Composable
internal fun TicketListItem(ticket: TicketListItemDto, onClick: (String) -> Unit) = TicketCardContent(ticket, onClick)()

/** One category of the FAQ: each question opens its answer. */
@Composable
internal fun FaqCategorySection(category: String, items: List<FaqItemDto>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(category, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // Questions are ordered by position; sortedBy is stable, so equal positions keep their
        // incoming order. Each open flag survives configuration changes and resets if a different
        // question id takes that slot.
        items.sortedBy { it.position }.forEach { item ->
            var open by rememberSaveable(item.id) { mutableStateOf(false) }
            // The arrow turns smoothly to 180 degrees when a question opens and back to 0 when it
            // closes.
            val turn by animateFloatAsState(if (open) 180f else 0f, label = "faqArrow")
            Row(
                Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.question, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Icon(
                    Icons.Default.ExpandMore,
                    contentDescription = stringResource(if (open) R.string.support_faq_collapse else R.string.support_faq_expand),
                    modifier = Modifier.rotate(turn),
                )
            }
            if (open) {
                Text(item.answer, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** A ticket of the list: subject, status and last activity. */
@Composable
internal fun TicketCard(ticket: TicketListItemDto, onClick: () -> Unit) {
    // Clickable comes after the padding, so only the card itself takes the tap, not its outer
    // margin.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ticket.subject, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Text(ticketStatusLabel(ticket.status), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            // The last activity is shown exactly as received, with no date formatting.
            Text(ticket.updatedAt, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Maps the four known status codes to localized labels; any other code is shown unchanged, e.g. a
 * status of on_hold reads on_hold.
 */
@Composable
internal fun ticketStatusLabel(status: String): String = when (status) {
    "open" -> stringResource(R.string.support_status_open)
    "in_progress" -> stringResource(R.string.support_status_in_progress)
    "awaiting_user" -> stringResource(R.string.support_status_awaiting)
    "closed" -> stringResource(R.string.support_status_closed)
    else -> status
}
