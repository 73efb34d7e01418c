/*
 * Renders a group of media messages as a single chat bubble: an optional sender name, a collage
 * grid of the media, the last message's caption, a status row and the reactions merged from every
 * message. The bytes to show come from caller-owned maps keyed by mediaId. Each grid cell reads
 * those maps and, when its bytes are missing, fires a request callback. The caller is expected to
 * recompose with updated maps, which then show the image or thumbnail. The grid layout is picked
 * from the message count. Cells are only created for the first four messages, so later messages
 * are counted but never displayed or requested.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.app.ui.messaging.REACTION_EMOJIS
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Bulle spéciale pour un cluster de messages media (2+ messages groupés).
 * Affiche une mini-grille collage : 2 images = 1x2, 3 = 1+2, 4+ = 2x2.
 *
 * Les bytes peuvent être fournis via [imageBytes] (images)
 * ou via [thumbnailBytes] (thumbnails vidéo, aussi utilisés en repli pour les images).
 *
 * [progressMap] permet d'afficher le pourcentage de chargement par mediaId.
 * [onRequestMediaBytes] est appelé quand une image du cluster n'est pas encore téléchargée.
 * [onRequestThumbnailBytes] est appelé quand un thumbnail vidéo du cluster doit être téléchargé.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MediaClusterBubble(
    messages: List<DisplayMessage>,
    isMine: Boolean,
    showSender: Boolean = false,
    style: ConversationStyle? = null,
    imageBytes: Map<String, ByteArray> = emptyMap(),
    thumbnailBytes: Map<String, ByteArray> = emptyMap(),
    progressMap: Map<String, Int> = emptyMap(),
    isUploading: Boolean = false,
    onClick: ((DisplayMessage, Int) -> Unit)? = null,
    onLongPress: ((DisplayMessage) -> Unit)? = null,
    onReactionClick: ((messageId: String, emoji: String) -> Unit)? = null,
    onRequestMediaBytes: ((DisplayMessage) -> Unit)? = null,
    onRequestThumbnailBytes: ((mediaId: String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // With a null style, both custom colors are null and every use below falls back to a theme
    // color; the shape falls back to ROUNDED.
    val ownBubbleColor = style?.ownBubbleColor
    val receivedBubbleColor = style?.receivedBubbleColor
    val bubbleShapeType = style?.bubbleShape ?: BubbleShape.ROUNDED
    // A MINIMAL bubble gets no clip and no background fill below, only extra side padding, so the
    // media sits directly on the screen background.
    val isMinimal = bubbleShapeType == BubbleShape.MINIMAL

    // Upload in progress: subtle tinted bubble
    val bubbleColor = when {
        // The branches are checked in order, so an upload in progress overrides both the own and
        // the received colors; own bubbles are tinted at 20% alpha, while received ones use their
        // color unchanged.
        isUploading -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
        isMine -> ownBubbleColor?.copy(alpha = 0.2f) ?: MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
        else -> receivedBubbleColor ?: MaterialTheme.colorScheme.surfaceVariant
    }

    // Own clusters are pushed to the end side and received ones to the start side, inside a
    // full-width Box.
    val alignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart

    // Dernier message du cluster — caption + status
    val lastMessage = messages.last()

    // The Box fills the width so that contentAlignment can place the narrower bubble on one side.
    // lastMessage above uses last(), which throws on an empty list, so callers must pass at least
    // one message.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        contentAlignment = alignment
    ) {
        // The bubble is capped at Sizes.bubbleMaxWidth. In the non-minimal case, clip comes before
        // background so the fill follows the shape. In the minimal case, the padding goes on the
        // start side for received bubbles and on the end side for own bubbles.
        Column(
            modifier = Modifier
                .widthIn(max = Sizes.bubbleMaxWidth)
                .then(
                    if (!isMinimal) Modifier
                        .clip(bubbleShapeType.toShape(isMine))
                        .background(bubbleColor)
                    else Modifier
                            .padding(
                                start = if (isMine) 0.dp else Spacing.sm,
                                end = if (isMine) Spacing.sm else 0.dp,
                            )
                )
                .padding(Spacing.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Sender name (groupe, pas le nôtre)
            if (showSender && !isMine && messages.first().senderUsername.isNotEmpty()) {
                // The name is taken from the first message and is only shown for received clusters
                // when showSender is set and the name is non-empty; it is tinted with the
                // own-bubble color when one exists.
                Text(
                    text = messages.first().senderUsername,
                    style = MaterialTheme.typography.labelSmall,
                    color = ownBubbleColor ?: MaterialTheme.colorScheme.primary
                )
                // This small gap separates the name from the grid and exists only when the name is
                // drawn.
                Spacer(modifier = Modifier.height(Spacing.xxs))
            }

            // ── Grille collage ──
            MediaCollageGrid(
                messages = messages,
                imageBytes = imageBytes,
                thumbnailBytes = thumbnailBytes,
                progressMap = progressMap,
                ownBubbleColor = ownBubbleColor,
                onClick = onClick,
                onLongPress = onLongPress,
                onRequestMediaBytes = onRequestMediaBytes,
                onRequestThumbnailBytes = onRequestThumbnailBytes
            )

            // Caption (texte associé au média)
            val caption = lastMessage.content
            // Only the last message's content is used as the caption. Null, empty and the
            // placeholder strings "[media]" and "[video]" are skipped, so a cluster with no
            // caption adds no spacer or text.
            if (!caption.isNullOrEmpty() && caption != "[media]" && caption != "[video]") {
                Spacer(modifier = Modifier.height(Spacing.xs))
                Text(
                    text = caption,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // ── Status row: [modifié] time + check ──
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The status row describes only the last message; edit flags and timestamps on
                // earlier messages in the cluster are not shown.
                if (lastMessage.isEdited) {
                    Text(
                        text = "modifié",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 9.sp,
                        fontStyle = FontStyle.Italic
                    )
                    Spacer(modifier = Modifier.width(Spacing.xs))
                }
                // An empty timestamp hides the time text entirely rather than showing a blank.
                if (lastMessage.createdAt.isNotEmpty()) {
                    // The time is cut from the timestamp string, not parsed. For example,
                    // "xxxxT14:07:33Z" gives "14:07". If there is no "T", substringAfter returns
                    // the whole string, and its first five characters are shown.
                    val timePart = lastMessage.createdAt.substringAfter("T").take(5)
                    Text(
                        text = timePart,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 11.sp
                    )
                }
                // Delivery indicators appear only on own clusters; received clusters end with the
                // time.
                if (isMine) {
                    Spacer(modifier = Modifier.width(Spacing.xs))
                    // An optimistic last message, not yet confirmed, shows a small indeterminate
                    // spinner in place of a check icon.
                    if (lastMessage.isOptimistic) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(Sizes.statusIcon),
                            strokeWidth = 1.5.dp,
                            color = (ownBubbleColor ?: MaterialTheme.colorScheme.primary).copy(alpha = 0.6f)
                        )
                    } else {
                        // The checks run from the strongest state down. When readAt is set, the
                        // result is a double check in the accent color. When only deliveredAt is
                        // set, it is a grey double check. Otherwise it is a single faint check.
                        val (icon, tint) = when {
                            // A read message takes this branch even when deliveredAt is null.
                            lastMessage.readAt != null -> Icons.Default.DoneAll to (ownBubbleColor ?: MaterialTheme.colorScheme.primary)
                            lastMessage.deliveredAt != null -> Icons.Default.DoneAll to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            else -> Icons.Default.Done to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        }
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(Sizes.statusIcon),
                            tint = tint
                        )
                    }
                }
            }

            // ── Emoji reactions ──
            val allReactions = messages.flatMap { it.reactions ?: emptyList() }
            // Reactions from every message in the cluster are flattened into one list, and a null
            // reaction list counts as empty.
            if (allReactions.isNotEmpty()) {
                // Grouping by emoji key merges identical reactions across messages. For example,
                // key k with count 2 on one message and count 1 on another becomes one chip
                // showing 3.
                val grouped = allReactions.groupBy { it.emoji }
                Spacer(modifier = Modifier.height(Spacing.xs))
                FlowRow(
                    modifier = Modifier.padding(top = Spacing.xxs),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs)
                ) {
                    // Each chip shows the mapped display value from REACTION_EMOJIS, or the raw
                    // key if it has none. A click always reports lastMessage.id, whichever message
                    // actually carried the reaction.
                    grouped.forEach { (emoji, reactions) ->
                        Text(
                            "${REACTION_EMOJIS.toMap()[emoji] ?: emoji} ${reactions.sumOf { it.count }}",
                            modifier = Modifier.clickable { onReactionClick?.invoke(lastMessage.id, emoji) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Grille collage adaptative :
 * - 2 images → 1x2 (cote a cote)
 * - 3 images → 1 grande + 2 petites empilees
 * - 4+ images → 2x2
 */
@Composable
private fun MediaCollageGrid(
    messages: List<DisplayMessage>,
    imageBytes: Map<String, ByteArray>,
    thumbnailBytes: Map<String, ByteArray>,
    progressMap: Map<String, Int>,
    ownBubbleColor: Color?,
    onClick: ((DisplayMessage, Int) -> Unit)?,
    onLongPress: ((DisplayMessage) -> Unit)?,
    onRequestMediaBytes: ((DisplayMessage) -> Unit)?,
    onRequestThumbnailBytes: ((mediaId: String) -> Unit)?,
) {
    // Cells are separated by the gap. The outer corners of the collage use the bubble's small
    // corner radius, while the inner corners, where cells meet, use a 2 dp radius.
    val gap = 2.dp
    val bigShape = Sizes.bubbleCornerRadiusSmall
    val smallShape = 2.dp

    // The branch depends only on the count. Two gives a row, three gives one large cell plus a
    // stack of two, and anything else falls into the 2x2 branch, which reads indices 0 to 3 and so
    // expects four or more messages.
    when {
        // 2 images : c\u00f4te \u00e0 c\u00f4te
        messages.size == 2 -> {
            // With weight 1 and aspectRatio 1, each cell becomes a square half of the row width
            // minus the gap, and the row height follows from that.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                // The index passed to each cell is its position in the list, which onClick
                // receives. The first cell rounds its left corners and the second its right
                // corners.
                messages.forEachIndexed { idx, msg ->
                    MediaGridCell(
                        message = msg,
                        index = idx,
                        shape = if (idx == 0) RoundedCornerShape(
                            topStart = bigShape, topEnd = smallShape,
                            bottomStart = bigShape, bottomEnd = smallShape
                        ) else RoundedCornerShape(
                            topStart = smallShape, topEnd = bigShape,
                            bottomStart = smallShape, bottomEnd = bigShape
                        ),
                        imageBytes = imageBytes, thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor, onClick = onClick, onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                    )
                }
            }
        }
        // 3 images : 1 grande a gauche + 2 petites a droite
        messages.size == 3 -> {
            // The row has a fixed height of 200 dp, because the right column has no intrinsic
            // height to size it from.
            Row(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                // With weight 2 against the column's weight 1, the large cell takes two thirds of
                // the width, and fillMaxSize makes it span the full 200 dp height.
                MediaGridCell(
                    message = messages[0],
                    index = 0,
                    shape = RoundedCornerShape(
                        topStart = bigShape, topEnd = smallShape,
                        bottomStart = bigShape, bottomEnd = smallShape
                    ),
                    imageBytes = imageBytes,
                    thumbnailBytes = thumbnailBytes,
                    progressMap = progressMap,
                    ownBubbleColor = ownBubbleColor,
                    onClick = onClick,
                    onLongPress = onLongPress,
                    onRequestMediaBytes = onRequestMediaBytes,
                    onRequestThumbnailBytes = onRequestThumbnailBytes,
                    modifier = Modifier.weight(2f).fillMaxSize()
                )
                // The two cells share the column height equally. For example, 200 dp minus the 2
                // dp gap leaves 99 dp each. Only the top cell rounds the top-end corner, and only
                // the bottom cell rounds the bottom-end corner.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.Start
                ) {
                    MediaGridCell(
                        message = messages[1],
                        index = 1,
                        shape = RoundedCornerShape(
                            topStart = smallShape, topEnd = bigShape,
                            bottomStart = smallShape, bottomEnd = smallShape
                        ),
                        imageBytes = imageBytes,
                        thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor,
                        onClick = onClick,
                        onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    )
                    MediaGridCell(
                        message = messages[2],
                        index = 2,
                        shape = RoundedCornerShape(
                            topStart = smallShape, topEnd = smallShape,
                            bottomStart = smallShape, bottomEnd = bigShape
                        ),
                        imageBytes = imageBytes,
                        thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor,
                        onClick = onClick,
                        onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    )
                }
            }
        }
        // 4+ images : grille 2x2
        else -> {
            // Two rows of two square cells are used. Each cell rounds only the one corner that
            // touches the outside of the grid.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start
            ) {
                // This top row holds messages 0 and 1, with their top-start and top-end corners
                // rounded.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Index 0 rounds only its top-start corner.
                    MediaGridCell(
                        message = messages[0], index = 0,
                        shape = RoundedCornerShape(
                            topStart = bigShape, topEnd = smallShape,
                            bottomStart = smallShape, bottomEnd = smallShape
                        ),
                        imageBytes = imageBytes, thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor, onClick = onClick, onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                    )
                    MediaGridCell(
                        message = messages[1], index = 1,
                        shape = RoundedCornerShape(
                            topStart = smallShape, topEnd = bigShape,
                            bottomStart = smallShape, bottomEnd = smallShape
                        ),
                        imageBytes = imageBytes, thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor, onClick = onClick, onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                    )
                }
                // This bottom row holds message 2 and the fourth cell, which may carry the
                // overflow badge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    MediaGridCell(
                        message = messages[2], index = 2,
                        shape = RoundedCornerShape(
                            topStart = smallShape, topEnd = smallShape,
                            bottomStart = bigShape, bottomEnd = smallShape
                        ),
                        imageBytes = imageBytes, thumbnailBytes = thumbnailBytes,
                        progressMap = progressMap,
                        ownBubbleColor = ownBubbleColor, onClick = onClick, onLongPress = onLongPress,
                        onRequestMediaBytes = onRequestMediaBytes,
                        onRequestThumbnailBytes = onRequestThumbnailBytes,
                        modifier = Modifier.weight(1f).aspectRatio(1f)
                    )
                    // 4eme cellule avec overlay "+N" si plus de 4
                    val extraCount = messages.size - 4 // messages 5, 6, ...
                    // The fourth cell is wrapped in a Box so that the dark overlay can be stacked
                    // on top of it. The weight and aspect ratio sit on the wrapper, and the cell
                    // fills it.
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        MediaGridCell(
                            message = messages[3], index = 3,
                            shape = RoundedCornerShape(
                                topStart = smallShape, topEnd = smallShape,
                                bottomStart = smallShape, bottomEnd = bigShape
                            ),
                            imageBytes = imageBytes, thumbnailBytes = thumbnailBytes,
                            progressMap = progressMap,
                            ownBubbleColor = ownBubbleColor, onClick = onClick, onLongPress = onLongPress,
                            onRequestMediaBytes = onRequestMediaBytes,
                            onRequestThumbnailBytes = onRequestThumbnailBytes,
                            modifier = Modifier.fillMaxSize()
                        )
                        // extraCount counts the messages past the fourth. For example, 6 messages
                        // give "+2", while exactly 4 give 0 and no overlay.
                        if (extraCount > 0) {
                            // The overlay is clipped to the same shape as the fourth cell, so the
                            // dark layer follows its rounded bottom-end corner.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = smallShape, topEnd = smallShape,
                                            bottomStart = smallShape, bottomEnd = bigShape
                                        )
                                    )
                                    .background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only the count is shown. Messages from the fifth onward have no
                                // cell of their own.
                                Text(
                                    text = "+$extraCount",
                                    color = Color.White,
                                    fontSize = 22.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Cellule individuelle de la grille collage.
 * - Image normale : utilise imageBytes (media complet), ou thumbnailBytes en repli
 * - Vidéo : utilise thumbnailBytes + overlay play + durée
 * - En cours de chargement : spinner + pourcentage
 * - Non demandé : déclenche [onRequestMediaBytes] / [onRequestThumbnailBytes]
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaGridCell(
    message: DisplayMessage,
    index: Int,
    shape: RoundedCornerShape,
    imageBytes: Map<String, ByteArray>,
    thumbnailBytes: Map<String, ByteArray>,
    progressMap: Map<String, Int>,
    ownBubbleColor: Color?,
    onClick: ((DisplayMessage, Int) -> Unit)?,
    onLongPress: ((DisplayMessage) -> Unit)?,
    onRequestMediaBytes: ((DisplayMessage) -> Unit)?,
    onRequestThumbnailBytes: ((mediaId: String) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // A message without a mediaId never reads the maps and never triggers a request, so it stays
    // on a placeholder.
    val mediaId = message.mediaId
    // The video flag depends on the media type being exactly the string "video"; any other type,
    // or no media, is treated as an image.
    val isVideo = message.media?.type == "video"

    // Choisir les bytes à afficher
    val fullBytes = if (!isVideo && mediaId != null) imageBytes[mediaId] else null
    // For videos, fullBytes is always null, so only the thumbnail can be shown. For images, the
    // thumbnail fills in until the full bytes arrive, and then the full bytes take over.
    val thumbBytes = if (mediaId != null) thumbnailBytes[mediaId] else null
    // The full image is preferred over the thumbnail whenever both exist.
    val displayBytes = fullBytes ?: thumbBytes
    // A missing progress entry counts as 0, which selects the indeterminate spinner below.
    val progress = mediaId?.let { progressMap[it] } ?: 0

    // Déclencher le chargement si nécessaire
    LaunchedEffect(mediaId, fullBytes, thumbBytes) {
        // The effect re-runs whenever mediaId or either byte array changes. An image still missing
        // its full bytes is therefore requested again when its thumbnail arrives, so callers
        // should expect repeated requests for the same media.
        if (mediaId != null) {
            // A video asks only for its thumbnail, and an image asks only for its full bytes. An
            // image showing a thumbnail still requests the full version.
            if (isVideo && thumbBytes == null) {
                // Thumbnail vidéo non téléchargé → le télécharger
                onRequestThumbnailBytes?.invoke(mediaId)
            } else if (!isVideo && fullBytes == null) {
                // Image normale non téléchargée → la télécharger
                onRequestMediaBytes?.invoke(message)
            }
        }
    }

    // Clip comes before background and click handling, so both the fill and the touch area follow
    // the cell's rounded shape. A long press reports only the message, while a tap also reports
    // the grid index.
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .combinedClickable(
                onClick = { onClick?.invoke(message, index) },
                onLongClick = { onLongPress?.invoke(message) }
            ),
        contentAlignment = Alignment.Center
    ) {
        // When no bytes are available, a placeholder is drawn. Videos show a camera icon, and
        // images show a spinner.
        if (displayBytes != null) {
            // Afficher l'image
            val bitmap = remember(displayBytes) {
                // Decoding is remembered per byte array, so it only runs again when new bytes
                // arrive, for example when full bytes replace a thumbnail.
                BitmapFactory.decodeByteArray(displayBytes, 0, displayBytes.size)
            }
            // decodeByteArray returns null for data it cannot decode. In that case, only the cell
            // background is visible.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        } else {
            // Placeholder en cours de chargement
            if (isVideo && displayBytes == null) {
                // Vidéo sans thumbnail → placeholder vidéo
                Icon(
                    imageVector = Icons.Default.Videocam,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Téléchargement en cours → spinner + pourcentage
                val spinnerColor = ownBubbleColor ?: MaterialTheme.colorScheme.primary
                // A positive percentage shows a determinate ring with its number. Zero or no entry
                // shows an indeterminate spinner.
                if (progress > 0) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The percentage is scaled to the 0 to 1 range the indicator expects. For
                        // example, 40 becomes 0.4.
                        CircularProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = spinnerColor
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "$progress%",
                            fontSize = 9.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = spinnerColor
                    )
                }
            }
        }

        // Overlay play + durée pour vidéos avec thumbnail
        if (isVideo && displayBytes != null) {
            // The play badge is drawn over videos only when bytes exist, so a video without a
            // thumbnail shows just the camera placeholder.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).padding(start = 1.dp),
                    tint = Color.White
                )
            }
            // Durée dans le coin bas-droite
            val duration = message.media?.durationSeconds
            // A null or non-positive duration hides the label.
            if (duration != null && duration > 0) {
                // The whole seconds are split into minutes and zero-padded seconds. For example,
                // 125 seconds gives mins 2, secs 5, and the text "2:05".
                val mins = duration / 60
                val secs = duration % 60
                Text(
                    text = "%d:%02d".format(mins, secs),
                    color = Color.White,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )
            }
        }
    }
}
