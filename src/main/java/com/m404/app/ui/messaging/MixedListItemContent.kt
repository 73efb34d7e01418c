/*
 * Renders one row of a lazy list of gallery items, choosing the composable by media type. Image
 * and video items get a MixedMediaThumbnailRow with a remembered click lambda, and audio items get
 * an AudioGalleryItem. Every other item, including one whose media is null, gets a
 * DocumentGalleryItem. The change-bit checks match the grid cell, so the row is skipped when scope
 * and index are unchanged and the composer allows it.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

class MixedListItemContent(
    private val items: List<GalleryItem>,
    private val thumbnailCache: Map<String, ByteArray>,
    private val onLoadThumbnail: (GalleryItem) -> Unit,
    private val onImageClick: (GalleryItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        key1: Int,
    ) {
        // If key1 leaves the scope bits clear, the scope is compared here: 4 means changed and 2
        // means unchanged.
        var dirty =
            if ((key1 and 6) == 0) {
                (if (composer.changed(lazyItemScope)) 4 else 2) or key1
            } else {
                key1
            }
        if ((key1 and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed and the composer allows skipping
        if ((dirty and 147) != 146 || !composer.skipping) {
            val item = this.items[index]
            composer.startReplaceGroup(203971466)
            // Each branch opens its own replace group with a distinct key. If an item's type
            // changes between compositions, its slot content is replaced rather than reused.
            if (item.media?.type == "image" || item.media?.type == "video") {
                composer.startReplaceGroup(204030985)
                composer.startReplaceGroup(422231435)
                // The lambda captures item, so a new item instance or callback must produce a
                // fresh lambda.
                val invalid = composer.changedInstance(item) or composer.changed(this.onImageClick)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    // Only images open on tap; video rows ignore it
                    onClick = {
                        if (item.media?.type == "image") {
                            this@MixedListItemContent.onImageClick.invoke(item)
                        }
                    }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                MixedMediaThumbnailRow(
                    item = item,
                    thumbnailCache = this.thumbnailCache,
                    onLoadThumbnail = this.onLoadThumbnail,
                    onClick = onClick as () -> Unit,
                    composer = composer,
                    changed = 0,
                )
                composer.endReplaceGroup()
            } else if (item.media?.type == "audio") {
                composer.startReplaceGroup(422235754)
                AudioGalleryItem(item, composer, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(422237389)
                DocumentGalleryItem(item, composer, 0)
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
