/*
 * Shows one support ticket: it loads the ticket for the given id and renders a spinner, an error
 * with retry, or the conversation. The conversation view stacks the status, the scrollable
 * messages, any non-fatal error from the view model, and either a closed notice or a reply row.
 * The reply text lives in the view model, is updated through setNewMessage and is sent by
 * sendMessage. The ticket subject becomes the app bar title once content arrives.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView

/** A support ticket: its messages, decrypted with the user's key, and a reply field while it is open. */
@Composable
fun SupportDetailScreen(
    ticketId: String,
    onBack: () -> Unit,
    viewModel: SupportDetailViewModel = viewModel(),
) {
    // Keyed on ticketId, so switching to another ticket reloads, while the same ticket is not
    // fetched again on recomposition.
    LaunchedEffect(ticketId) { viewModel.load(ticketId) }
    val state by viewModel.state.collectAsState()

    // The title uses the subject only in Content; a blank subject, Loading and Error all fall back
    // to the generic support label.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text((state as? SupportDetailViewModel.UiState.Content)?.ticket?.subject?.ifBlank { null } ?: stringResource(R.string.support_label)) },
                navigationIcon = { BackNavigationIcon(onBack)() },
            )
        },
    ) { padding ->
        when (val s = state) {
            is SupportDetailViewModel.UiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is SupportDetailViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(ticketId) }, modifier = Modifier.padding(padding))
            is SupportDetailViewModel.UiState.Content -> Column(Modifier.fillMaxSize().padding(padding)) {
                if (s.ticket.status.isNotBlank()) {
                    Text(ticketStatusLabel(s.ticket.status), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary)
                }
                // Takes the height left over by the other rows, which keeps the reply field at the
                // bottom; message ids key the items and must be unique.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(s.messages, key = { it.id }) { message -> MessageBubble(message) }
                }
                // This error is shown alongside the messages, unlike the Error state, so an error
                // reported in Content keeps the conversation on screen.
                s.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                // Only the exact status closed hides the reply row; any other value, including
                // blank or unknown ones, leaves it open.
                if (s.ticket.status == "closed") {
                    Text(stringResource(R.string.support_ticket_closed), Modifier.padding(16.dp))
                } else {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = s.newMessage,
                            onValueChange = viewModel::setNewMessage,
                            label = { Text(stringResource(R.string.support_encrypted_message_placeholder)) },
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled for a blank draft or while a send is running, which blocks
                        // duplicate sends from repeated taps.
                        Button(
                            onClick = viewModel::sendMessage,
                            enabled = s.newMessage.isNotBlank() && !s.isSending,
                            modifier = Modifier.padding(start = 8.dp),
                        ) { Text(stringResource(R.string.send)) }
                    }
                }
            }
        }
    }
}

/**
 * Places admin messages at the start on the variant surface and all other messages at the end on
 * the primary container; start and end follow the layout direction. The timestamp is shown as the
 * raw string it arrives as.
 */
@Composable
private fun MessageBubble(message: DecryptedMessage) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = if (message.isAdmin) Alignment.CenterStart else Alignment.CenterEnd) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = if (message.isAdmin) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer,
            ),
        ) {
            Column(Modifier.padding(10.dp)) {
                Text(message.senderUsername, style = MaterialTheme.typography.labelMedium)
                Text(message.text)
                Text(message.createdAt, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
