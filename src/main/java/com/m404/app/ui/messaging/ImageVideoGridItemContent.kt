/*
 * Renders one cell of a lazy grid of gallery items. The grid calls invoke with its scope, the
 * index and change bits, and the cell looks up items[index]. It remembers a click lambda bound to
 * that item and passes it, with the thumbnail cache and loader, to ThumbnailGridCell. The lambda
 * is rebuilt only when onImageClick or the item instance changes.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer

class ImageVideoGridItemContent(
    private val items: List<GalleryItem>,
    private val thumbnailCache: Map<String, ByteArray>,
    private val onLoadThumbnail: (GalleryItem) -> Unit,
    private val onImageClick: (GalleryItem) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        key1: Int,
    ) {
        // When the scope bits of key1 are clear, the scope is compared here: 4 means changed and 2
        // means unchanged.
        var dirty =
            if ((key1 and 6) == 0) {
                (if (composer.changed(lazyGridItemScope)) 4 else 2) or key1
            } else {
                key1
            }
        // Index bits work the same way: 32 means changed and 16 means unchanged.
        if ((key1 and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed and the composer allows skipping
        if ((dirty and 147) != 146 || !composer.skipping) {
            // An index outside items throws IndexOutOfBoundsException.
            val item = items[index]
            composer.startReplaceGroup(-834366343)
            composer.startReplaceGroup(1497111481)
            val invalid = composer.changed(onImageClick) or composer.changedInstance(item)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on first composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = { onImageClick(item) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ThumbnailGridCell(
                item = item,
                thumbnailCache = thumbnailCache,
                onLoadThumbnail = onLoadThumbnail,
                onClick = onClick as () -> Unit,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
