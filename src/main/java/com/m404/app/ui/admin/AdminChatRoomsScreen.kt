package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.components.StatusPill
import com.m404.shared.model.AdminChatRoomDto

/** Who may write in a room, with its label. */
private val WHO_CAN_SEND = listOf(
    "all" to R.string.admin_chat_who_all, "admins" to R.string.admin_chat_who_admins, "creator" to R.string.admin_chat_who_creator,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminChatRoomsScreen(onBackClick: () -> Unit, viewModel: AdminChatRoomsViewModel = viewModel()) {
    LaunchedEffect(Unit) { viewModel.refresh() }
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.snackbar.collect(ProductMessageCollector(scope, snackbar)) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.admin_chat_title)) },
                navigationIcon = { IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { p ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "adminChatRooms", modifier = Modifier.padding(p)) { s ->
            when (s) {
                is AdminChatRoomsViewModel.UiState.Loading -> SkeletonListScreen(showHeader = false)
                is AdminChatRoomsViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load() })
                is AdminChatRoomsViewModel.UiState.Empty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyStateView(icon = Icons.Filled.Forum, title = stringResource(R.string.admin_chat_empty_title))
                }
                is AdminChatRoomsViewModel.UiState.Content -> PullToRefreshBox(
                    isRefreshing = s.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize(),
                ) { RoomList(s, viewModel) }
            }
        }
    }
}

/** One room: its counts and creator, and its name, description and who may write, which the admin edits and saves. */
@Composable
internal fun ChatRoomCard(room: AdminChatRoomDto, saving: Boolean, onSave: (String, String?, String) -> Unit) {
    var name by rememberSaveable(room) { mutableStateOf(room.name) }
    var description by rememberSaveable(room) { mutableStateOf(room.description.orEmpty()) }
    var whoCanSend by rememberSaveable(room) { mutableStateOf(room.whoCanSend) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(room.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                val badge = when (room.whoCanSend) {
                    "admins" -> R.string.admin_chat_badge_admins
                    "creator" -> R.string.admin_chat_badge_creator
                    else -> R.string.admin_chat_badge_open
                }
                StatusPill(stringResource(badge), room.whoCanSend)
            }
            Text(
                listOfNotNull(stringResource(R.string.admin_chat_members_count, room.memberCount),
                    stringResource(R.string.admin_chat_messages_count, room.messagesCount), room.creatorUsername).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.admin_chat_name_label)) }, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.admin_chat_description_label)) })
            Text(stringResource(R.string.admin_chat_who_can_send), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                WHO_CAN_SEND.forEach { (value, label) ->
                    FilterChip(selected = whoCanSend == value, onClick = { whoCanSend = value }, label = { Text(stringResource(label)) })
                }
            }
            if (saving) CircularProgressIndicator()
            else TextButton(onClick = { onSave(name, description, whoCanSend) }) { Text(stringResource(R.string.save)) }
        }
    }
}
