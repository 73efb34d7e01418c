/*
 * Builds the parts of a paged media viewer: a top bar, one page per gallery item and a bottom
 * control area. The pager's current page drives the top bar's counter and decides which page may
 * write the shared isCurrentPageZoomed flag. Pages read thumbnail bytes from a cache keyed by
 * media id. A page asks onLoadThumbnail for a missing entry and shows a spinner until bytes arrive
 * and decode. A tap on a page toggles the shared AutoHideState.
 */
package com.m404.app.ui.messaging

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import com.m404.app.ui.messaging.components.AutoHideState
import com.m404.app.ui.messaging.components.MediaThumbnailBox
import com.m404.app.ui.messaging.components.ViewerDismissState
import com.m404.app.ui.messaging.components.ZoomableImage
import kotlinx.coroutines.CoroutineScope

/** The gallery viewer's top bar: "n / total" and close, fading with the drag to dismiss. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MediaGalleryTopBarContent(dismissState: ViewerDismissState, pagerState: PagerState, items: List<GalleryItem>, onClose: () -> Unit) {
    // The counter is 1-based, so currentPage 0 of 5 items reads "1 / 5". The bar's black
    // background takes dismissState.backgroundAlpha, so it fades together with the dismiss drag
    // while the title stays white.
    TopAppBar(
        title = { Text("${pagerState.currentPage + 1} / ${items.size}") },
        navigationIcon = { MediaViewerCloseButton(onClose = onClose) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = dismissState.backgroundAlpha),
            titleContentColor = Color.White,
        ),
    )
}

/** One page of the gallery viewer: the item's thumbnail (asked for once), zoomable; a tap toggles the chrome. */
@Composable
internal fun MediaGalleryPage(
    items: List<GalleryItem>,
    thumbnailCache: Map<String, ByteArray>,
    onLoadThumbnail: (String) -> Unit,
    pagerState: PagerState,
    autoHide: AutoHideState,
    isCurrentPageZoomed: MutableState<Boolean>,
    page: Int,
) {
    // items[page] throws if page is outside items, so the pager's page count has to equal
    // items.size.
    val item = items[page]
    val id = item.media?.id
    // Keyed on id, this runs when the page enters composition or its id changes, and only while
    // the cache lacks bytes for it. An item without media requests nothing. The cache filling
    // later does not rerun it.
    LaunchedEffect(id) { if (id != null && thumbnailCache[id] == null) onLoadThumbnail(id) }
    val bytes = id?.let { thumbnailCache[it] }
    // The decode is remembered per byte array, so it reruns only when the cache returns a
    // different array. BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
    // which keeps the spinner showing.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            // Only the page equal to pagerState.currentPage writes isCurrentPageZoomed, so zoom
            // reports from neighbouring pages that the pager keeps composed are ignored.
            ZoomableImage(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(if (item.media?.type == "video") R.string.gallery_type_video else R.string.gallery_type_image),
                modifier = Modifier.fillMaxSize(),
                onZoomChanged = { if (page == pagerState.currentPage) isCurrentPageZoomed.value = it },
                onTap = { autoHide.toggle() },
            )
        } else {
            // Shown both while the thumbnail is still missing and when its bytes failed to decode.
            CircularProgressIndicator(color = Color.White)
        }
    }
}

/** The gallery viewer's bottom: thumbnail strip and page dots. */
@Composable
internal fun MediaGalleryBottomControls(items: List<GalleryItem>, thumbnailCache: Map<String, ByteArray>, pagerState: PagerState, scope: CoroutineScope) {
    // Passes the same four arguments on unchanged.
    MediaGalleryPageContent(items, thumbnailCache, pagerState, scope)
}

/** One thumbnail of the gallery viewer's strip; the current one is framed, a video without thumbnail shows a camera. */
@Composable
internal fun MediaThumbnail(item: GalleryItem, thumbnailBytes: ByteArray?, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    MediaThumbnailBox(thumbnailBytes, item.media?.type == "video", isSelected, onClick, modifier)
