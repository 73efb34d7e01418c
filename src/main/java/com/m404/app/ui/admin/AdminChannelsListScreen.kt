package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.StatusPill
import com.m404.shared.model.AdminChannelDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminChannelsScreen(
    onBack: () -> Unit,
    onCreateNew: () -> Unit,
    onChannelClick: (String) -> Unit,
    onEditClick: (String) -> Unit,
    viewModel: AdminChannelsViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { viewModel.refresh() }
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.events.collect(ProductMessageCollector(scope, snackbar)) }
    val channelToDelete = remember { mutableStateOf<AdminChannelDto?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.admin_channels_title)) },
                navigationIcon = { BackIconButton(onBack)() },
                actions = { CreateChannelButton(onCreateNew)(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { p ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "adminChannels", modifier = Modifier.padding(p)) { s ->
            AdminChannelsAnimatedContent(s, viewModel, onChannelClick, onEditClick, channelToDelete)
        }
    }
    channelToDelete.value?.let { channel ->
        ConfirmDialog(
            title = stringResource(R.string.admin_channels_delete_title),
            message = stringResource(R.string.admin_channels_delete_message, channel.name),
            onConfirm = { viewModel.deleteChannel(channel.id); channelToDelete.value = null },
            onDismiss = { channelToDelete.value = null },
            confirmButtonText = stringResource(R.string.delete),
            isDestructive = true,
        )
    }
}

@Composable
internal fun LazyItemScope.ChannelsHeaderItem(s: AdminChannelsViewModel.UiState) = ChannelStatsRow(s)(this)

@Composable
internal fun LazyItemScope.ChannelsFooterItem(s: AdminChannelsViewModel.UiState) = ChannelCountText(s)(this)

@Composable
internal fun AdminChannelItemContent(
    channel: AdminChannelDto,
    onChannelClick: (String) -> Unit,
    onEditChannel: (String) -> Unit,
    channelToDelete: androidx.compose.runtime.MutableState<AdminChannelDto?>,
) = ChannelCardContent(channel, onChannelClick, onEditChannel, channelToDelete)()

/** One channel: its name, slug, whether members must follow it and whether it is active; a tap opens it. */
@Composable
internal fun ChannelCard(channel: AdminChannelDto, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(channel.name, fontWeight = FontWeight.Bold)
                Text("#${channel.slug}", style = MaterialTheme.typography.bodySmall)
                channel.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatusPill(stringResource(if (channel.isMandatory) R.string.admin_channel_mandatory else R.string.admin_channel_optional),
                        if (channel.isMandatory) "active" else "inactive")
                    StatusPill(stringResource(if (channel.isActive) R.string.admin_channels_active else R.string.admin_channels_inactive),
                        if (channel.isActive) "active" else "inactive")
                }
            }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, stringResource(R.string.edit)) }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, stringResource(R.string.delete)) }
        }
    }
}

/** One count of the stats row. */
@Composable
internal fun StatsCard(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(8.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value.toString(), color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}
