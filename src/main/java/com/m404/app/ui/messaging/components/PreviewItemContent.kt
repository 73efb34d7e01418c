/*
 * Draws one clickable thumbnail per lazy-list index, reading the attachment from items and its
 * selection from pagerState. A tap builds a ScrollToPageAction, which moves the pager in
 * coroutineScope, so the strip and the pager stay in step through the shared PagerState.
 */
package com.m404.app.ui.messaging.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.m404.app.ui.messaging.PendingAttachment
import kotlinx.coroutines.CoroutineScope

// Thumbnail strip item: tapping a thumbnail scrolls the pager to its page.
class PreviewItemContent(
    private val items: List<PendingAttachment>,
    private val pagerState: PagerState,
    private val coroutineScope: CoroutineScope,
    private val attachments: List<PendingAttachment>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val attachment = items[index]
        // Reading currentPage here makes the thumbnail recompose when the pager lands on another
        // page, which moves the border.
        val isSelected = pagerState.currentPage == index
        // Decoding is keyed on the byte array, so it reruns only when a different array is passed;
        // decodeByteArray returns null for bytes it cannot decode.
        val bitmap = remember(attachment.bytes) {
            BitmapFactory.decodeByteArray(attachment.bytes, 0, attachment.bytes.size)
        }
        // A 52.dp outer size minus 2.dp padding on each side leaves a 48.dp tile, clipped to 6.dp
        // corners before the optional border.
        Box(
            modifier = Modifier
                .size(52.dp)
                .padding(2.dp)
                .clip(RoundedCornerShape(6.dp))
                .then(
                    if (isSelected) Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(6.dp),
                    ) else Modifier,
                )
                .clickable(
                    onClick = remember(coroutineScope, pagerState, index) {
                        // Remembered per scope, pager and index so recompositions reuse one click
                        // handler instead of allocating a new one.
                        ScrollToPageAction(coroutineScope, pagerState, index)
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // A faint placeholder tile is shown when the bytes did not decode into a bitmap.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(6.dp)),
                )
            }
        }
        // Adds a gap after each thumbnail but the last: with three attachments, indices 0 and 1
        // get 4.dp after them and index 2 gets none.
        if (index < attachments.lastIndex) {
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
}
