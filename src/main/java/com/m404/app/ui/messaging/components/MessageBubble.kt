package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.AudioPlaybackManager
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.app.ui.messaging.EmbedNavigationHandler
import com.m404.app.ui.messaging.InlineAudioPlayer
import com.m404.app.ui.messaging.LINK_PATTERN
import com.m404.app.ui.messaging.LinkPreviewCard
import com.m404.shared.model.LinkPreviewResponse

/**
 * One message of the thread: its quoted reply, text (or shared card's title), link preview, edit mark and reactions.
 * A tap opens an attached medium's viewer ([onLoadMedia]) and otherwise goes to [onLongTap]; a long press goes to
 * [onDownloadMedia], the caller's context handler. A reaction tapped toggles the user's own.
 * A picture shows its decrypted bytes ([messageBytesCache]), a video its thumbnail ([thumbnailBytesCache]) under a play
 * mark; missing bytes are asked for through [onRequestMediaBytes] / [onRequestThumbnailBytes], as a cluster's cells do.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: DisplayMessage,
    isOwnMessage: Boolean,
    showSenderName: Boolean,
    onLoadMedia: (DisplayMessage) -> Unit,
    onDownloadMedia: (DisplayMessage) -> Unit,
    onDownloadFile: (DisplayMessage) -> Unit,
    onRetryMessage: (DisplayMessage) -> Unit,
    onNavigate: (String) -> Unit,
    isHighlighted: Boolean,
    isSearchResult: Boolean,
    isNewMessage: Boolean,
    conversationStyle: ConversationStyle?,
    audioPlaybackManager: AudioPlaybackManager?,
    messageBytesCache: Map<String, ByteArray>,
    thumbnailBytesCache: Map<String, ByteArray>,
    downloadProgress: Map<String, Int>,
    onToggleReaction: (String, String) -> Unit,
    onForward: (DisplayMessage) -> Unit,
    linkPreviews: Map<String, LinkPreviewResponse>,
    onLongTap: (DisplayMessage) -> Unit,
    modifier: Modifier = Modifier,
    onRequestMediaBytes: ((DisplayMessage) -> Unit)? = null,
    onRequestThumbnailBytes: ((mediaId: String) -> Unit)? = null,
) {
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = if (isOwnMessage) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (isOwnMessage) {
                conversationStyle?.ownBubbleColor ?: MaterialTheme.colorScheme.primaryContainer
            } else {
                conversationStyle?.receivedBubbleColor ?: MaterialTheme.colorScheme.surfaceVariant
            },
            // The selected message and the search result in view are outlined.
            border = if (isHighlighted || isSearchResult) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
            modifier = Modifier.combinedClickable(
                onClick = { if (message.mediaId != null && message.media != null) onLoadMedia(message) else onLongTap(message) },
                onLongClick = { onDownloadMedia(message) }
            )
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (showSenderName && !isOwnMessage) {
                    Text(message.senderUsername, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
                // A reply quotes its original's sender and text above its own.
                if (message.replyToId != null) {
                    Row(modifier = Modifier.padding(bottom = 4.dp).height(IntrinsicSize.Min)) {
                        Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                        Column(modifier = Modifier.padding(start = 6.dp)) {
                            Text(message.replyToUsername.orEmpty(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                            Text(message.replyToContent.orEmpty(), style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        }
                    }
                }
                // A lone picture or video: its bytes (a video's thumbnail) once loaded, a plain box until then.
                message.media?.takeIf { message.mediaId != null && (it.type == "image" || it.type == "video") }?.let { media ->
                    val mediaId = message.mediaId!!
                    val isVideo = media.type == "video"
                    val bytes = if (isVideo) thumbnailBytesCache[mediaId] else messageBytesCache[mediaId]
                    LaunchedEffect(mediaId, bytes == null) {
                        if (bytes == null) {
                            if (isVideo) onRequestThumbnailBytes?.invoke(mediaId) else onRequestMediaBytes?.invoke(message)
                        }
                    }
                    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    Box(
                        modifier = Modifier.padding(bottom = 4.dp).size(220.dp, 160.dp).clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        bitmap?.let {
                            val description = stringResource(if (isVideo) R.string.gallery_type_video else R.string.gallery_type_image)
                            Image(it.asImageBitmap(), contentDescription = description, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        if (isVideo) {
                            Icon(
                                Icons.Default.PlayArrow,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(40.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape).padding(6.dp)
                            )
                        }
                    }
                }
                // A voice message plays inline; its bytes are fetched (and decrypted) on the first tap of play.
                message.media?.takeIf { it.type == "audio" && audioPlaybackManager != null }?.let { media ->
                    InlineAudioPlayer(media.id, messageBytesCache[media.id], media.durationSeconds, isOwnMessage, audioPlaybackManager!!) {
                        onDownloadFile(message)
                    }
                }
                // A shared product or shop shows as its title; a tap on it opens the page it names.
                val embed = message.embedData
                Text(
                    text = message.content ?: "",
                    modifier = if (embed != null) Modifier.clickable { EmbedNavigationHandler(onNavigate)(embed) } else Modifier
                )
                // A link in the message shows its page's preview card once the server has read it.
                val link = if (message.isDeleted || embed != null) null else message.content?.let { LINK_PATTERN.find(it)?.value }
                link?.let { linkPreviews[it] }?.let { LinkPreviewCard(it) }
                if (message.isEdited && !message.isDeleted) {
                    Text("(modifi\u00e9)", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                }
                // Each reaction shows as a chip of its emoji and count; a tap toggles the user's own.
                if (!message.reactions.isNullOrEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        ReactionRow(message, conversationStyle?.ownBubbleColor) { onToggleReaction(message.id, it) }
                    }
                }
            }
        }
    }
}
