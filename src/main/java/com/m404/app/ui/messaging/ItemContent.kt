/*
 * Draws one 52dp thumbnail tile in a gallery strip that follows a PagerState. It looks up the
 * item's cached thumbnail bytes by media id and decodes them into a bitmap, or shows a faint
 * placeholder when there are none. The tile gets a primary-colored border when its index is the
 * pager's current page. Tapping it animates the pager to that page on the supplied coroutine
 * scope.
 */
package com.m404.app.ui.messaging

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ItemContent(private val items: List<GalleryItem>, private val thumbnailCache: Map<String, ByteArray>, private val pagerState: PagerState, private val coroutineScope: CoroutineScope, private val inlinedItems: List<GalleryItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this lookup throws.
        val item = items[index]
        // This is null when the item has no media, the media has no id, or the cache holds nothing
        // for that id.
        val byteArray = item.media?.id?.let { id -> thumbnailCache[id] }
        val selected: Boolean = pagerState.currentPage == index
        // The decode is remembered per byte array, so recomposition does not decode again unless a
        // different array arrives; bytes that fail to decode yield null and show the placeholder.
        val thumbBitmap: android.graphics.Bitmap? = byteArray?.let { b: ByteArray ->
            remember(b) {
                BitmapFactory.decodeByteArray(b, 0, b.size)
            }
        }
        // The handler is remembered, so it stays the same lambda across recompositions until the
        // scope, pager or index changes; launch is needed because animateScrollToPage suspends.
        val thumbClick: () -> Unit = remember(coroutineScope, pagerState, index) {
            {
                coroutineScope.launch { pagerState.animateScrollToPage(index) }
                Unit
            }
        }
        // Padding 2dp on each side of the 52dp box leaves a 48dp visible tile, and the border uses
        // the same 6dp rounding as the clip.
        Box(
            modifier = Modifier
                .size(52.dp)
                .padding(2.dp)
                .clip(RoundedCornerShape(6.dp)).then(
                    if (selected) Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(6.dp),
                    ) else Modifier
                ).clickable(onClick = thumbClick),
            contentAlignment = Alignment.TopStart,
        ) {
            if (thumbBitmap != null) {
                Image(
                    bitmap = thumbBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Color.White.copy(alpha = 0.1f),
                            RoundedCornerShape(6.dp)
                        )
                )
            }
        }
        // With 5 inlined items, lastIndex is 4, so only indices 0 to 3 get the gap.
        if (index < inlinedItems.lastIndex) {
            Spacer(Modifier.width(4.dp))
        }
    }
}
