package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.messaging.components.PageIndicatorDots
import com.m404.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Нижняя часть галереи: горизонтальная полоса миниатюр (если элементов больше одного)
 * и индикатор страниц.
 */
@Composable
internal fun MediaGalleryPageContent(
    galleryItems: List<GalleryItem>,
    thumbnailCache: Map<String, ByteArray>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
) {
    // Thumbnail strip above, page dots below. Both read pagerState.currentPage, so they stay in
    // step with the pager.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Media strip — горизонтальный LazyRow, только для нескольких элементов.
        if (galleryItems.size > 1) {
            // Center arrangement centers a short strip. contentPadding keeps the first and last
            // thumbnails off the screen edges.
            androidx.compose.foundation.lazy.LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Spacing.sm),
                contentPadding = PaddingValues(horizontal = Spacing.md),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The index doubles as the pager page, so galleryItems must be in the same order
                // as the pager's pages.
                itemsIndexed(galleryItems) { index, item ->
                    val isSelected = pagerState.currentPage == index
                    // The cache is keyed by the media's id, so a miss passes null bytes. Only non-last
                    // thumbnails get end spacing, which keeps the trailing gap equal to
                    // contentPadding.
                    MediaThumbnail(
                        item = item,
                        thumbnailBytes = item.media?.id?.let { thumbnailCache[it] },
                        isSelected = isSelected,
                        onClick = {
                            coroutineScope.launch {
                                // animateScrollToPage suspends, so it runs in the caller's scope
                                // rather than in the click handler.
                                pagerState.animateScrollToPage(index)
                            }
                        },
                        modifier = Modifier.padding(
                            end = if (index < galleryItems.size - 1) Spacing.xs else 0.dp,
                        ),
                    )
                }
            }
        }
        // Page indicator dots.
        PageIndicatorDots(
            count = galleryItems.size,
            currentIndex = pagerState.currentPage,
        )
    }
}
