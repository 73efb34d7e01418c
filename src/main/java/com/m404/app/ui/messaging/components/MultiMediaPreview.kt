/*
 * Shows a full-screen pager over the pending attachments, with a caption field for the page on
 * screen, a remove action, a thumbnail strip when there is more than one item, and a send button.
 * Captions live in a state map keyed by page index. Removing a page renumbers the later captions
 * before the parent is told, and send passes the attachments together with a copy of that map.
 * Back press, the back icon and an emptied list all end in onDismiss, and the dismiss gesture
 * modifier receives the same callback. Each page decodes its bytes to a bitmap and reports zoom
 * changes up, and the inverted zoom flag is handed to the gesture modifier.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.messaging.PendingAttachment
import com.m404.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MultiMediaPreview(
    attachments: List<PendingAttachment>,
    onSend: (List<PendingAttachment>, Map<Int, String>) -> Unit,
    onRemove: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // System back goes straight to onDismiss, the same callback as the back icon.
    BackHandler(onBack = onDismiss)

    // The page count is a lambda, so after a removal the pager follows the list's current size.
    val pagerState = rememberPagerState(pageCount = { attachments.size })
    // Captions are keyed by page index, not by attachment. Indexes shift down when an earlier
    // attachment is removed, and onSend receives a snapshot copy of the map taken with toMap.
    val captions = remember { mutableStateMapOf<Int, String>() }
    val scope = rememberCoroutineScope()
    val dismissState = rememberViewerDismissState()
    // There is one flag for the whole pager: each page's zoom callback writes it, and its inverse
    // goes into the dismiss gesture modifier.
    var isCurrentPageZoomed by remember { mutableStateOf(false) }
    val view = LocalView.current

    // Runs on first composition and on every size change, so removing the last attachment closes
    // the screen without further input.
    LaunchedEffect(attachments.size) {
        if (attachments.isEmpty()) onDismiss()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PreviewTitle(attachments) },
                navigationIcon = { PreviewBackIcon(onDismiss) },
                actions = { PreviewActions(attachments, pagerState, onRemove, captions) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
                    titleContentColor = Color.White,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { onSend(attachments, captions.toMap()) },
                containerColor = MaterialTheme.colorScheme.primary,
            ) { PreviewSendIcon() }
        },
        containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .imePadding()
                .viewerDismissGesture(dismissState, !isCurrentPageZoomed, onDismiss, view),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the pager whatever height the caption field and thumbnail strip
            // leave.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) { page ->
                MultiMediaPage(attachments, page, isCurrentPageZoomed) {
                    isCurrentPageZoomed = it
                }
            }

            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            ) {
                // The caption shown and edited always belongs to the current page. Switching pages
                // swaps in that page's text, or an empty string if none was typed.
                val currentCaption = captions[pagerState.currentPage] ?: ""
                BasicTextField(
                    value = currentCaption,
                    onValueChange = { newCaption -> captions[pagerState.currentPage] = newCaption },
                    modifier = Modifier.fillMaxWidth()
                        .background(color = Color.White.copy(alpha = 0.10f), shape = RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField -> CaptionDecoration(currentCaption, innerTextField) },
                )
            }

            // The thumbnail strip appears only with two or more attachments.
            if (attachments.size > 1) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.md),
                    horizontalArrangement = Arrangement.Center,
                    contentPadding = PaddingValues(horizontal = Spacing.md),
                ) {
                    items(attachments.size) { index -> PreviewItemContent(attachments, pagerState, scope, attachments)(this, index) }
                }
            }
        }
    }
}

private val lambda1: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
}

private val lambda2: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null, tint = Color.White)
}

private val lambda3: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null, tint = Color.White)
}

/** The preview's title: how many pictures go out together. */
@Composable
private fun PreviewTitle(attachments: List<PendingAttachment>) {
    Text("${attachments.size} photos")
}

@Composable
private fun PreviewBackIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss, content = lambda1)
}

/** Takes the picture on screen out of the batch. */
@Composable
private fun PreviewActions(
    attachments: List<PendingAttachment>,
    pagerState: PagerState,
    onRemove: (Int) -> Unit,
    captions: MutableMap<Int, String>,
) {
    // With no attachments left, the remove action is not shown.
    if (attachments.isNotEmpty()) {
        // Captions {0:a, 1:b, 2:c} with page 1 removed become {0:a, 1:c}, which matches the list
        // after removal. They are renumbered before onRemove, so the map is already consistent
        // when the parent shortens the list.
        IconButton(onClick = {
            val removed = pagerState.currentPage
            val shifted = captions.filterKeys { it != removed }
                .mapKeys { (index, _) -> if (index > removed) index - 1 else index }
            captions.clear()
            captions.putAll(shifted)
            onRemove(removed)
        }, content = lambda2)
    }
}

@Composable
private fun PreviewSendIcon() = lambda3()

/** One page of the pager: the picture at [page], zoomable; a file that does not decode shows as unavailable. */
@Composable
private fun MultiMediaPage(
    attachments: List<PendingAttachment>,
    page: Int,
    isZoomed: Boolean,
    onZoomChanged: (Boolean) -> Unit,
) {
    // getOrNull covers a page index that no longer exists after a removal; a missing item and an
    // undecodable file both end in the unavailable text.
    val bytes = attachments.getOrNull(page)?.bytes
    // Decoding is remembered per byte-array instance, so recomposition does not decode again until
    // a different array arrives; decodeByteArray returns null for data it cannot read.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            ZoomableImage(bitmap, null, Modifier.fillMaxSize(), onZoomChanged = onZoomChanged)
        } else {
            Text(stringResource(R.string.media_preview_unavailable), color = Color.White)
        }
    }
}

/** The caption field's frame: the message field's hint while the page has no caption. */
@Composable
private fun CaptionDecoration(caption: String, innerTextField: @Composable () -> Unit) {
    Box {
        if (caption.isEmpty()) {
            Text(stringResource(R.string.message_input_placeholder), color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        // The inner field is composed after the hint, so it draws on top of it.
        innerTextField()
    }
}
