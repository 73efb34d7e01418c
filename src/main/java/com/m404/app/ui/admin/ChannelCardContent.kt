/*
 * Renders one ChannelCard for a fixed channel, passing the channel id to the click and edit
 * callbacks, and answers delete by writing the channel into the shared channelToDelete state.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.shared.model.AdminChannelDto

@Suppress("FunctionNaming")
internal class ChannelCardContent(
    private val channel: AdminChannelDto,
    private val onChannelClick: (String) -> Unit,
    private val onEditChannel: (String) -> Unit,
    private val channelToDelete: MutableState<AdminChannelDto?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChannelCard(
            channel = channel,
            onClick = { onChannelClick(channel.id) },
            onEdit = { onEditChannel(channel.id) },
            onDelete = { channelToDelete.value = channel }
        )
    }
}
