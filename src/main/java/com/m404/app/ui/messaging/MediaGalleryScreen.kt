/*
 * Shows a chat's media from the state of `MediaGalleryViewModel`. The view model is initialized
 * for `chatId`, and its state is drawn as a spinner, an error, or the content. The content has a
 * tab row that switches the type filter and a three-column grid with one header per month. Image
 * and video cells request their thumbnails and show them from the state's thumbnail cache; other
 * types take a full line. Tapping an item stores it in `opened`, and the full-screen viewer is
 * then drawn above the Scaffold until it is closed.
 */
package com.m404.app.ui.messaging

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.messaging.components.ViewerDismissState
import com.m404.app.ui.messaging.components.ZoomableImage

/**
 * The thread's media (thread/{id}/gallery): a tab per media type with its count, and the items in a
 * grid under a header per month; an image or video shows its thumbnail once loaded, any other
 * item its type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaGalleryScreen(chatId: String, onBack: () -> Unit, viewModel: MediaGalleryViewModel = viewModel()) {
    // Keyed on `chatId`, so `initialize` runs again only when the chat changes, not on every
    // recomposition.
    LaunchedEffect(chatId) { viewModel.initialize(chatId) }
    val state by viewModel.state.collectAsState()
    // The opened item is kept with plain `remember`, so an open viewer is closed after activity
    // recreation.
    var opened by remember { mutableStateOf<GalleryItem?>(null) }
    // The Box stacks the viewer, which is composed after the Scaffold, on top of it.
    Box {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.thread_media_gallery)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Copying `state` into `s` lets the smart casts below apply, which a delegated
            // property does not allow.
            when (val s = state) {
                is MediaGalleryViewModel.UiState.Loading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                is MediaGalleryViewModel.UiState.Error -> Text(s.message, Modifier.padding(16.dp))
                is MediaGalleryViewModel.UiState.Content -> MediaGalleryContent(s, viewModel) { opened = it }
            }
        }
    }
    opened?.let { item -> GalleryMediaViewer(item, viewModel) { opened = null } }
    }
}

/** One item full screen: the picture (zoomable) once downloaded and decrypted, with save and share in its top bar. */
@Composable
private fun GalleryMediaViewer(item: GalleryItem, viewModel: MediaGalleryViewModel, onClose: () -> Unit) {
    // While the viewer is composed, the system back action closes it instead of leaving the
    // gallery.
    BackHandler(onBack = onClose)
    // The value is null until `mediaBytes` returns, and that null drives the spinner below.
    val bytes by produceState<ByteArray?>(null, item) { value = viewModel.mediaBytes(item) }
    val type = item.media?.type.orEmpty()
    val dismissState = remember { ViewerDismissState() }
    // `decodeByteArray` returns null for bytes it cannot decode as an image. Video, audio or
    // document bytes therefore leave `bitmap` null while `bytes` is set.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Scaffold(
        topBar = {
            MediaViewerTopBar(dismissState, type == "image", type == "video", bytes, LocalContext.current, item.media?.mimeType.orEmpty(), type, null, onClose)
        },
        containerColor = Color.Black,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The order matters: a decoded picture comes first, then loading while no bytes exist,
            // and last the case where bytes exist but cannot be decoded.
            when {
                bitmap != null -> ZoomableImage(bitmap, stringResource(R.string.gallery_type_image), Modifier.fillMaxSize())
                bytes == null -> CircularProgressIndicator(color = Color.White)
                else -> Text(stringResource(R.string.media_preview_unavailable), color = Color.White)
            }
        }
    }
}

/**
 * Draws the filter tabs and then either the empty message or the grid for the current filter's
 * items.
 */
@Composable
private fun MediaGalleryContent(s: MediaGalleryViewModel.UiState.Content, viewModel: MediaGalleryViewModel, onOpen: (GalleryItem) -> Unit) {
    // Each entry is a filter type, its label and its count; the null type stands for all media.
    val tabs = listOf(
        Triple(null, R.string.gallery_tab_all, s.counts.total),
        Triple("image", R.string.gallery_tab_images, s.counts.image),
        Triple("video", R.string.gallery_tab_videos, s.counts.video),
        Triple("audio", R.string.gallery_tab_audio, s.counts.audio),
        Triple("document", R.string.gallery_tab_documents, s.counts.document),
    )
    // `indexOfFirst` gives -1 for a filter that is not in the list, and `coerceAtLeast(0)` moves
    // the indicator to the first tab.
    ScrollableTabRow(selectedTabIndex = tabs.indexOfFirst { it.first == s.filter }.coerceAtLeast(0)) {
        tabs.forEach { (type, label, count) ->
            Tab(
                selected = s.filter == type,
                onClick = { viewModel.switchFilter(type) },
                text = { Text("${stringResource(label)} ($count)") },
            )
        }
    }
    // The tabs stay visible above the message, so the user can still switch filter.
    if (s.items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.gallery_no_media)) }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // `groupBy` keeps the order in which months first appear and the item order within each
        // month, so the view model's order decides the layout. The header's label comes from the
        // month's first item.
        s.items.groupBy { it.monthKey }.forEach { (month, monthItems) ->
            item(key = month, span = { GridItemSpan(maxLineSpan) }) {
                Text(monthItems.first().monthLabel, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(8.dp))
            }
            // Pictures and videos take a cell each; voice messages and documents a whole line as a row.
            val keyOf = MixedListKeyLookup({ it.messageId }, monthItems)
            // Lazy grid keys must be unique across headers and items. A month key equal to a
            // `messageId` or a repeated `messageId` throws, and a null from `keyOf` fails the
            // `!!`.
            items(
                count = monthItems.size,
                key = { keyOf(it)!! },
                span = { GridItemSpan(if (monthItems[it].media?.type in gridTypes) 1 else maxLineSpan) },
                contentType = MixedListContentTypeLookup(MixedListDefaultKey, monthItems),
            ) { i ->
                val item = monthItems[i]
                // This uses the same `gridTypes` test as the span, so a one-cell slot always gets
                // a cell and a full line always gets a row.
                if (item.media?.type in gridTypes) GalleryCell(item, s.thumbnailCache, viewModel, onOpen) else GalleryRow(item, onOpen)
            }
        }
    }
}

@Composable
private fun GalleryCell(item: GalleryItem, thumbnailCache: Map<String, ByteArray>, viewModel: MediaGalleryViewModel, onOpen: (GalleryItem) -> Unit) {
    val media = item.media
    val type = media?.type.orEmpty()
    // A thumbnail is requested only for images and videos that have media. The effect is keyed on
    // the media id, so it runs again only when the cell re-enters composition or the id changes.
    if (media != null && (type == "image" || type == "video")) {
        LaunchedEffect(media.id) { viewModel.loadThumbnail(media.id) }
    }
    // The picture appears on recomposition, once the cache in a newer content state holds this id.
    val bytes = media?.id?.let { thumbnailCache[it] }
    // The thumbnail is decoded again only when a different byte array arrives. Undecodable bytes
    // fall back to the type label.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Box(
        Modifier.aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onOpen(item) },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = item.senderUsername, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            MediaTypeLabel(type)
        }
    }
}

/**
 * This set decides both the span and the cell or row choice in `MediaGalleryContent`.
 */
private val gridTypes = setOf("image", "video")

/** A voice message or document: its type and who sent it, on one line. */
@Composable
private fun GalleryRow(item: GalleryItem, onOpen: (GalleryItem) -> Unit) {
    // Padding is applied after `clickable`, so the whole padded row responds to taps.
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).clickable { onOpen(item) }.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MediaTypeLabel(item.media?.type.orEmpty())
        Text(item.senderUsername, style = MaterialTheme.typography.bodySmall)
    }
}
