/*
 * Renders an admin view of one channel's messages, with the view model as the single source of UI
 * state and the screen holding only transient UI choices. On entry the channel id is passed to the
 * view model's load, and the view model's events stream is turned into snackbars. Selecting a
 * message in the body stores it in bottomSheetMessage, which opens a sheet offering reply, copy
 * and delete. Delete goes through deleteMessageId and a confirmation dialog before the view model
 * is asked to delete, and the sheet is always cleared before the dialog id is set.
 */
package com.m404.app.ui.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.imePadding
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.app.ui.messaging.components.MessageInput
import com.m404.shared.model.AdminChannelMessageDto
import kotlinx.coroutines.launch

/**
 * Adapts an admin message DTO to the shared DisplayMessage so the common messaging components can
 * render it. The DTO's type becomes messageType. The reply preview username and content are read
 * from the nested replyTo, so both are null when the message is not a reply.
 */
internal fun AdminChannelMessageDto.toDisplayMessage(): DisplayMessage {
    return DisplayMessage(
        id = id,
        senderId = senderId,
        senderUsername = senderUsername,
        content = content,
        messageType = type,
        mediaId = mediaId,
        media = media,
        createdAt = createdAt,
        isDeleted = isDeleted,
        mentions = mentions,
        replyToId = replyToId,
        replyToUsername = replyTo?.senderUsername,
        replyToContent = replyTo?.content,
        isEdited = isEdited,
        isPinned = isPinned,
        reactions = reactions,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminChannelDetailScreen(
    channelId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    viewModel: AdminChannelDetailViewModel = viewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val state by viewModel.state.collectAsState()
    // A non-null id means the delete confirmation dialog is shown for that message; resetting it
    // to null hides the dialog.
    var deleteMessageId by remember { mutableStateOf<String?>(null) }
    // A non-null message means the actions sheet is open for it; every sheet action and the
    // sheet's dismiss reset it to null.
    var bottomSheetMessage by remember { mutableStateOf<DisplayMessage?>(null) }
    // onClick lambdas are not suspend contexts, so the copy action uses this composition-bound
    // scope to show its snackbar.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Load messages on screen open
    LaunchedEffect(channelId) {
        // Keyed on channelId, so the effect restarts and loads again if the screen is recomposed
        // with a different channel.
        viewModel.load(channelId)
    }

    // Consume events
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once while the screen is in composition.
        // showSnackbar suspends until the snackbar is dismissed, so events are shown one at a time
        // in arrival order.
        viewModel.events.collect { message -> snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AdminChannelDetailTitle(state) },
                navigationIcon = { BackNavigationIcon(onBack)() },
                actions = { EditAction(onEdit, state) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        bottomBar = {
            val content = state as? AdminChannelDetailViewModel.UiState.Content
            if (content != null && content.channel.isActive) {
                // The input bar is composed only for the Content state of an active channel.
                // Loading, error or inactive channels get no bottom bar. The reply preview comes
                // from the view model's replyingTo.
                val replyingTo = content.replyingTo
                val input = viewModel::sendMessage
                // canSend and isSending both come from content.isSending, so sending is blocked
                // while a send is in flight. The media and voice callbacks do nothing on this
                // screen.
                MessageInput(
                    onSendMessage = { text -> input(text) },
                    onAttachMedia = {},
                    onStartVoice = {},
                    onStopVoice = {},
                    isSending = content.isSending,
                    canSend = !content.isSending,
                    replyToUsername = replyingTo?.senderUsername,
                    replyToContent = replyingTo?.content,
                    onCancelReply = { viewModel.cancelReply() },
                    modifier = Modifier.imePadding(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            transitionSpec = {
                fadeIn(animationSpec = tween(70)) togetherWith fadeOut(animationSpec = tween(35))
            },
            label = "channelDetailState",
            contentKey = { it::class },
        ) { s ->
            AdminChannelDetailBody(s, viewModel, channelId, { bottomSheetMessage = it })
        }
    }

    // Delete confirmation dialog
    deleteMessageId?.let { msgId ->
        ConfirmDialog(
            title = stringResource(R.string.admin_channel_detail_delete_msg),
            message = stringResource(R.string.admin_channel_detail_delete_msg),
            confirmButtonText = stringResource(R.string.delete),
            onConfirm = {
                viewModel.deleteMessage(msgId)
                deleteMessageId = null
            },
            onDismiss = { deleteMessageId = null },
            isDestructive = true,
        )
    }

    // Message actions bottom sheet
    bottomSheetMessage?.let { msg ->
        val sheetState = rememberModalBottomSheetState()
        // Deleted messages get no actions, so for them the sheet opens with only the empty padded
        // column.
        val canInteract = !msg.isDeleted

        // Swiping or tapping outside clears bottomSheetMessage, which removes the sheet from
        // composition.
        ModalBottomSheet(
            onDismissRequest = { bottomSheetMessage = null },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reply action
                if (canInteract) {
                    // Reply hands the message to the view model. The bottom bar then picks it up
                    // through content.replyingTo and shows it until cancelReply is called.
                    TextButton(
                        onClick = {
                            viewModel.setReplyingTo(msg)
                            bottomSheetMessage = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) { ReplyLabel() }
                }

                // Copy action
                if (canInteract && !msg.content.isNullOrBlank()) {
                    // Copy is offered only when there is non-blank text to put on the clipboard,
                    // placed as a plain-text clip labelled "message".
                    TextButton(
                        onClick = {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("message", msg.content),
                            )
                            bottomSheetMessage = null
                            coroutineScope.launch {
                                // The sheet is closed first, and the confirmation snackbar runs in
                                // the screen scope rather than inside the sheet's content.
                                showCopiedSnackbar(snackbarHostState)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) { CopyLabel() }
                }

                // Delete action
                if (canInteract) {
                    // Closing the sheet and setting deleteMessageId opens the confirmation dialog.
                    // The message is deleted only if the user then confirms.
                    TextButton(
                        onClick = {
                            bottomSheetMessage = null
                            deleteMessageId = msg.id
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    ) { DeleteLabel() }
                }
            }
        }
    }
}
